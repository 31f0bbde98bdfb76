package app.bundle;

import android.os.Bundle;

/**
 * Fills a Bundle of fragment arguments with chained puts.
 */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * The same Bundle as getBundle, for call sites that read as builders.
     */
    public Bundle build() {
        return bundle;
    }
}
