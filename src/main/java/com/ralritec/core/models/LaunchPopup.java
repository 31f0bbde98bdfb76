/*
 * Dialog description with a message plus a yes and a no button, each given as label text, an int
 * action code and a string parameter. It can be built empty and filled through setters, or passed
 * between components as a Parcelable. writeToParcel and the private Parcel constructor must keep
 * the same seven-field order.
 */
package com.ralritec.core.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LaunchPopup implements Parcelable {
    private String text;
    private String yesText;
    private int yesAction;
    private String yesParam;
    private String noText;
    private int noAction;
    private String noParam;

    public int getNoAction() {
        return noAction;
    }

    public String getNoParam() {
        return noParam;
    }

    public String getNoText() {
        return noText;
    }

    public String getText() {
        return text;
    }

    public int getYesAction() {
        return yesAction;
    }

    public String getYesParam() {
        return yesParam;
    }

    public String getYesText() {
        return yesText;
    }

    public void setNoAction(int noAction) {
        this.noAction = noAction;
    }

    public void setNoParam(String noParam) {
        this.noParam = noParam;
    }

    public void setNoText(String noText) {
        this.noText = noText;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setYesAction(int yesAction) {
        this.yesAction = yesAction;
    }

    public void setYesParam(String yesParam) {
        this.yesParam = yesParam;
    }

    public void setYesText(String yesText) {
        this.yesText = yesText;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes text, then the yes triple, then the no triple. The Parcel constructor reads them back
     * in this order, so a reordering on one side alone would shift every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(yesText);
        dest.writeInt(yesAction);
        dest.writeString(yesParam);
        dest.writeString(noText);
        dest.writeInt(noAction);
        dest.writeString(noParam);
    }

    /**
     * Empty instance for setter-based filling; every field starts as null or 0.
     */
    public LaunchPopup() {}

    /**
     * Private, so the only way to build from a Parcel is through CREATOR.
     */
    private LaunchPopup(Parcel in) {
        text = in.readString();
        yesText = in.readString();
        yesAction = in.readInt();
        yesParam = in.readString();
        noText = in.readString();
        noAction = in.readInt();
        noParam = in.readString();
    }

    public static final Parcelable.Creator<LaunchPopup> CREATOR
            = new Parcelable.Creator<LaunchPopup>() {
        public LaunchPopup createFromParcel(Parcel in) {
            return new LaunchPopup(in);
        }

        public LaunchPopup[] newArray(int size) {
            return new LaunchPopup[size];
        }
    };
}
