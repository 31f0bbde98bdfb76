/*
 * Looks up a flag image from app assets and a country name from two parallel resource arrays, by
 * country code. The arrays are read into static fields on the first name lookup and reused after
 * that, while flag images are read again on every call.
 */
package com.ralritec.app.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ralritec.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CountryFlags {
    private static String[] countryCodes;
    private static String[] countryNames;

    public static Drawable loadFlag(Context context, String countryCode) {
        if (countryCode == null) {
            return null;
        }
        Drawable ret = null;
        InputStream stream = null;
        try {
            // Lower-casing with Locale.ROOT keeps the asset path the same whatever the device
            // locale is; a missing file throws IOException, which is logged, and the method
            // returns null.
            stream = context.getAssets().open("flags/" + countryCode.toLowerCase(Locale.ROOT) + ".png");
            ret = Drawable.createFromStream(stream, null);
        } catch (IOException x) {
            x.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static String getCountryName(Context context, String countryCode) {
        // The arrays load even when the code is null; codes are upper-cased, matched by linear
        // search, and the name at the same index is returned.
        loadCountryData(context);
        if (countryCode == null) {
            return "";
        }
        String code = countryCode.toUpperCase(Locale.ROOT);
        for (int i = 0; i < countryCodes.length; i++) {
            if (countryCodes[i].equals(code)) {
                return countryNames[i];
            }
        }
        // An empty string means the code is unknown, and hasCountryName depends on this.
        return "";
    }

    private static void loadCountryData(Context context) {
        // Only countryCodes is checked, so both arrays load together; countryNames needs an entry
        // at every index of countryCodes.
        if (countryCodes != null) {
            return;
        }
        countryCodes = context.getResources().getStringArray(R.array.country_codes);
        countryNames = context.getResources().getStringArray(R.array.country_names);
    }

    public static boolean hasCountryName(Context context, String countryCode) {
        loadCountryData(context);
        return !getCountryName(context, countryCode).equals("");
    }
}
