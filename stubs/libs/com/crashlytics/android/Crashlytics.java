// Stand-in for Fabric Crashlytics: nothing leaves the device; once started through Fabric.with and not disabled, logged exceptions go to the Android log with the user set here.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static Crashlytics instance;

    private final CrashlyticsCore core;
    private String userIdentifier;
    private String userName;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart(Context context) {
        instance = this;
    }

    private static Crashlytics started() {
        Crashlytics crashlytics = instance;
        if (crashlytics == null) {
            Log.w(TAG, "Crashlytics must be started with Fabric.with before use");
            return null;
        }
        return crashlytics.core.isDisabled() ? null : crashlytics;
    }

    public static void logException(Throwable throwable) {
        Crashlytics crashlytics = started();
        if (crashlytics != null) {
            Log.e(TAG, "Non-fatal exception, user " + crashlytics.userIdentifier + " (" + crashlytics.userName + ")", throwable);
        }
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics crashlytics = started();
        if (crashlytics != null) {
            crashlytics.userIdentifier = identifier;
        }
    }

    public static void setUserName(String name) {
        Crashlytics crashlytics = started();
        if (crashlytics != null) {
            crashlytics.userName = name;
        }
    }

    public static class Builder {

        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
