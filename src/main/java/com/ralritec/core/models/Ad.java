/*
 * Ad model with type codes and display fields. Each instance takes a distinct adId from a counter
 * shared by all instances, in creation order starting at 0. getId returns that counter value,
 * while getAdSetId returns the separate id field.
 */
package com.ralritec.core.models;

public class Ad implements Item {
    public static final int DEFAULT_ADS = 1;
    public static final int PRO_ADS = 5;
    public static final int  NATIVE_IMAGE_ADS = 10;
    public static final int NATIVE_VIDEO_ADS = 11;
    public static final int NATIVE_APP_IMAGE_VIDEO_ADS = 12;
    public static final int  INTERSTITIAL_NATIVE_ADS =  19;
    private String providerId;
    private int type;
    private int id;
    private String url;
    private String imageUrl;
    private boolean isViewed;
    private boolean showRemoveButton;
    private int adId;
    /**
     * Static and shared across all Ad instances for the life of the process.
     */
    private static long idCounter = 0;

    public Ad() {
        adId = (int)createID();
    }

    /**
     * Synchronized so that concurrent constructors cannot receive the same value; the constructor
     * narrows the result to int.
     */
    public synchronized static long createID() {
        return idCounter++;
    }

    /**
     * Returns the id field, not the per-instance counter id that getId returns.
     */
    public int getAdSetId() {
        return id;
    }

    @Override
    public int getId() {
        return adId;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public String getProviderId() {
        return providerId;
    }
    public boolean getShowRemoveButton() {return showRemoveButton;}
    public int getType() {
        return type;
    }
    public String getUrl() {
        return url;
    }
    public boolean isViewed() {return  isViewed;}

    public void setImageUrl(String value) {
        imageUrl = value;
    }
    public void setProviderId(String value) {
        providerId = value;
    }
    public void setShowRemoveButton(boolean value){showRemoveButton=value;}
    public void setType(int value) {
        type = value;
    }
    public void setUrl(String value) {
        url = value;
    }
    public void setViewed(boolean value) {isViewed = value; }

}
