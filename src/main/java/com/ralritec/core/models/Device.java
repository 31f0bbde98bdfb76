/*
 * Gathers a description of the running Android device once, at construction: a composite unique
 * id, a display model name, the OS release and the app's version name. After that the getters only
 * return the stored values, and getPlatform always returns "Android". The locale can be set, but
 * no getter here reads it back.
 */
package com.ralritec.core.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.ralritec.core.web.XAuth;

import app.bundle.StringUtils;

import java.util.Locale;

public class Device {
    private String uniqueId;
    private String model;
    private String firmware;
    private String appVersion;
    private String locale;

    public Device(Context context) {
        // The id joins three parts with "--": the secure ANDROID_ID, Build.SERIAL, and a hash of
        // the lower-cased "manufacturer model" string with every non-alphanumeric character
        // removed. If the secure setting is null, string concatenation turns the first part into
        // the text "null".
        uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        uniqueId += "--" + Build.SERIAL;
        uniqueId += "--" + StringUtils.alphanumericOnly(XAuth.hashPassword((Build.MANUFACTURER + " " + Build.MODEL).toLowerCase(Locale.ROOT))).toLowerCase(Locale.ROOT);
        String manu = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. With manufacturer "Google" and model "Google Pixel", the
        // model alone is capitalized. With "samsung" and "SM-G991B", the result is the capitalized
        // manufacturer, a space, then the model.
        if(model.startsWith(manu))
            this.model = StringUtils.capitalize(model);
        else
            this.model = StringUtils.capitalize(manu) + " " + model;
        firmware = Build.VERSION.RELEASE;

        // If the package lookup throws, the trace is printed and appVersion stays null. Callers of
        // getAppVersion must allow for that.
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(pi != null)
            appVersion = pi.versionName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getModel() {
        return model;
    }

    public String getPlatform() {
        return "Android";
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
