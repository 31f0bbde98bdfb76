/*
 * Static helpers that keep an activity's theme in step with the app settings. captureTheme records
 * the night mode, style name, accent name and the activity's isDarkMode flag in a ThemeSnapshot,
 * then applies the named style. recreateIfChanged later compares the current settings against that
 * snapshot and recreates the activity, after dropping drawable caches, when anything differs.
 * applyNightMode and overrideUiMode turn a night-mode setting into AppCompat's default mode or a
 * Configuration's night bits. For the automatic setting, both ask the shared NightModeManager,
 * which estimates day or night from the last known location and a sunrise/sunset calculation, or
 * else from the clock.
 */
package com.ralritec.app.ui.common.widgets;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.ralritec.R;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.views.AvatarDraweeView;

import app.courses.AppSettings;

import java.lang.reflect.Field;
import java.util.Calendar;

public class ThemeUtils {

    /* clears the private drawable cache of the given resources via reflection */
    private static boolean clearDrawableCache(Resources resources) {
        // The reflective lookup runs once per process, and cacheChecked is set even when it fails,
        // so later calls go straight to the null check and return false.
        if (!cacheChecked) {
            try {
                drawableCacheField = Resources.class.getDeclaredField("mDrawableCache");
                drawableCacheField.setAccessible(true);
            }
            catch (Exception e) {}
            cacheChecked = true;
        }
        Field _drawableCacheField = drawableCacheField;

        if (_drawableCacheField != null) {
            LongSparseArray<?> d = null;
            try {
                Object val = _drawableCacheField.get(resources);
                // Only a LongSparseArray value is cleared; any other type or a failed read leaves
                // d null, and the method then reports false.
                if (val instanceof LongSparseArray<?>) {
                    d = (LongSparseArray<?>) val;
                }
            }
            catch (Exception e) {}

            if (d != null) {
                d.clear();
                return true;
            }
        }
        return false;
    }
    /**
     * Together with drawableCacheField, this memoizes the lookup for every Resources instance
     * passed in.
     */
    private static boolean cacheChecked = false;
    private static Field drawableCacheField;


    /**
     * The automatic setting (0) is first resolved to a concrete yes or no. For example, 0 at 23:00
     * with no location becomes MODE_NIGHT_YES (2), which mapNightModeValue returns unchanged, as
     * it does MODE_NIGHT_NO (1).
     */
    public static void applyNightMode(int applicationNightMode, Context context){
        int dayMode = applicationNightMode;
        if(applicationNightMode == AppCompatDelegate.MODE_NIGHT_AUTO){
            NightModeManager nm = NightModeManager.getInstance(context);
            dayMode = nm.isNight() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        }
        AppCompatDelegate.setDefaultNightMode(mapNightModeValue(dayMode));
    }

    public static void overrideUiMode(Context context,Configuration configuration,int desiredMode) {
        int applyMode = desiredMode;
        if(applyMode == AppCompatDelegate.MODE_NIGHT_AUTO){
            NightModeManager nm = NightModeManager.getInstance(context);
            applyMode = nm.isNight() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        }
        // keep every bit but the night ones, falling back to the normal ui type
        int uiMode = configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK;
        // A zero result means no UI type bit was set, so the normal type is supplied before the
        // night bit is added.
        if(uiMode == 0){
            uiMode = Configuration.UI_MODE_TYPE_NORMAL;
        }
        // Any mode other than MODE_NIGHT_YES adds the night-no bit. For example, 0x21 (normal,
        // night) is masked to 0x01 and then becomes 0x11. The caller's Configuration is changed in
        // place, and nothing is returned.
        uiMode |= applyMode == AppCompatDelegate.MODE_NIGHT_YES ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        configuration.uiMode = uiMode;
    }

    /**
     * Maps a stored setting index to an AppCompat mode: 0 to MODE_NIGHT_AUTO, 2 to MODE_NIGHT_YES,
     * and every other value, including unknown ones, to MODE_NIGHT_NO.
     */
    private static int mapNightModeValue(int modeInd) {
        switch (modeInd){
            case 0:
                return AppCompatDelegate.MODE_NIGHT_AUTO;
            case 2:
                return AppCompatDelegate.MODE_NIGHT_YES;
        }
        return AppCompatDelegate.MODE_NIGHT_NO;
    }

    /**
     * Values captured by captureTheme and compared in recreateIfChanged; only styleRes has a
     * public getter.
     */
    public static class ThemeSnapshot {

        public int getStyleRes() {
            return styleRes;
        }
        int styleRes;
        private int nightMode;
        private boolean rtl;
        private String styleName;
        private String accentName;

    }

    /**
     * The snapshot fields are filled from settings before the theme is touched, so the snapshot is
     * still returned if resolving or applying the style throws. In that case the avatar excluded
     * colors are not updated. The style is looked up by its settings name in this app's package,
     * and the avatar colors are read after setTheme so they come from the newly applied theme.
     */
    public static ThemeSnapshot captureTheme(BaseActivity activity) {
        ThemeSnapshot ls = new ThemeSnapshot();
        ls.nightMode = resolveNightMode(activity.getApp().getSettings());
        ls.styleName = activity.getApp().getSettings().getStyleName();
        ls.accentName = activity.getApp().getSettings().getAccentName();
        activity.getResources().flushLayoutCache();
        ls.rtl = activity.isDarkMode();
        try {
            ls.styleRes = activity.getResources().getIdentifier(ls.styleName, "style", activity.getPackageName());
            activity.setTheme(ls.styleRes);
            AvatarDraweeView.setExcludedColors(
                    ColorUtils.resolveThemeColor(activity, R.attr.colorPrimary),
                    ColorUtils.resolveThemeColor(activity, R.attr.colorPrimaryDarkBase));
        } catch (Exception e) {
        }
        return ls;
    }

    /**
     * A null snapshot always forces recreation. Otherwise any difference in night mode, the
     * isDarkMode flag, style name or accent name triggers it. Before recreating, the badge
     * drawable cache is cleared, and below API 21 the Resources drawable cache as well, so cached
     * drawables are built again. The method returns whether recreate was called.
     */
    public static boolean recreateIfChanged(BaseActivity activity, ThemeSnapshot snapshot) {
        int newNightMode = activity.getApp().getSettings().getNightMode();
        boolean needReload = true;
        if(snapshot != null){
            needReload = snapshot.nightMode != newNightMode || snapshot.rtl != activity.isDarkMode();
            // Both settings names are dereferenced here, so getStyleName and getAccentName must
            // not return null when a snapshot is given.
            if(!activity.getApp().getSettings().getStyleName().equals(snapshot.styleName))
                needReload = true;
            if(!activity.getApp().getSettings().getAccentName().equals(snapshot.accentName))
                needReload = true;
        }
        if(needReload){
            if (Build.VERSION.SDK_INT < 21)
            {
                ThemeUtils.clearDrawableCache(activity.getResources());
            }
            BadgeUtils.clearDrawableCache();
            Log.i("ATTACHDETACH","before recreate");
            activity.recreate();
            Log.i("ATTACHDETACH","after recreate");
        }
        return needReload;
    }

    private static int resolveNightMode(AppSettings settings){
        return mapNightModeValue(settings.getNightMode());
    }

    /**
     * Process-wide singleton holding the application context, the location service and a
     * TwilightState that is trusted until its nextUpdate time.
     */
    private static class NightModeManager {
        private static NightModeManager instance;
        private final Context context;
        private final LocationManager locationManager;
        private final TwilightState state = new TwilightState();

        /**
         * The first caller's context decides the instance: its application context is kept, and
         * contexts passed later are ignored.
         */
        static NightModeManager getInstance(Context context) {
            if (instance == null) {
                context = context.getApplicationContext();
                instance = new NightModeManager(context,
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            }
            return instance;
        }

        NightModeManager(Context context, LocationManager lm) {
            this.context = context;
            locationManager = lm;
        }

        boolean isNight() {
            final TwilightState state = this.state;
            if (isStateValid()) {
                // If our combined state is valid, we can just return whether it is night
                return state.isNight;
            }

            // If the combined state isn't valid we can try and retrieve a location
            final Location location = findLastKnownLocation();

            if (location != null) {
                updateState(location);
                return state.isNight;
            }

            // If we reach this point, we couldn't retrieve a location and have no valid
            // state, so we fall back to some basic hardcoded times
            Log.i("TwilightManager", "Could not get last known location."
                    + " This is probably because the app does not have any location permissions."
                    + " Falling back to hardcoded sunrise/sunset values.");

            // The fallback treats hours 22 through 5 as night; for example, hour 5 or 22 is night
            // and hour 6 or 21 is day. The result is not cached, so the next call tries the
            // location again.
            final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            return hour < 6 || hour >= 22;
        }

        private boolean isStateValid() {
            // state is final and never null, but nextUpdate starts at 0, so the first call always
            // finds it invalid and looks up a location.
            return state != null && state.nextUpdate > System.currentTimeMillis();
        }

        private void updateState(Location location) {
            final TwilightState state = this.state;
            final long now = System.currentTimeMillis();
            // The calculator is one shared instance whose fields every calculate call overwrites,
            // so each needed result is copied into a local before the next call.
            final SolarCalculator calculator = SolarCalculator.getInstance();

            // Calculate yesterday's sunset
            calculator.calculate(now - DateUtils.DAY_IN_MILLIS, location.getLatitude(),
                    location.getLongitude());
            final long yesterdaySunset = calculator.sunset;

            // Calculate today's sunrise and sunset
            calculator.calculate(now, location.getLatitude(), location.getLongitude());
            final boolean isNight = calculator.dayState == SolarCalculator.NIGHT;
            final long todaySunrise = calculator.sunrise;
            final long todaySunset = calculator.sunset;

            // Calculate tomorrows sunrise, from today's time
            calculator.calculate(now + DateUtils.DAY_IN_MILLIS, location.getLatitude(),
                    location.getLongitude());
            final long tomorrowSunrise = calculator.sunrise;

            // Set the state
            long nextUpdate = 0;
            // Example: with sunrise 06:10, sunset 19:45 and now 14:00, the middle branch applies
            // and the next update is 19:46. At 21:00 it would be tomorrow's sunrise plus a minute.
            // A -1 sentinel from the calculator selects the twelve-hour retry.
            if (todaySunrise != -1 && todaySunset != -1) {
                if (now > todaySunset) {
                    // If currently the sun has set, we know tomorrows sunrise
                    nextUpdate += tomorrowSunrise;
                } else if (now > todaySunrise) {
                    // If the sun hasn't set but has risen, we know when todays sunset is
                    nextUpdate += todaySunset;
                } else {
                    // If the sun hasn't risen yet, we know when todays sunrise
                    nextUpdate += todaySunrise;
                }
                // Add a minute to the time so that we get into the new state
                nextUpdate += DateUtils.MINUTE_IN_MILLIS;
            } else {
                // Else we have undefined sunrise/sunset for today, so lets just check again
                // in twelve hours
                nextUpdate = now + 12 * DateUtils.HOUR_IN_MILLIS;
            }

            state.isNight = isNight;
            state.yesterdaySunset = yesterdaySunset;
            state.todaySunrise = todaySunrise;
            state.todaySunset = todaySunset;
            state.tomorrowSunrise = tomorrowSunrise;
            state.nextUpdate = nextUpdate;
        }

        /**
         * Coarse location comes from the network provider and fine location from GPS, each only
         * when its permission is granted. When both exist the newer fix wins, and a tie goes to
         * the coarse one.
         */
        private Location findLastKnownLocation() {
            Location coarseLoc = null;
            Location fineLoc = null;
            if (PermissionChecker.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                coarseLoc = getLocationFor(LocationManager.NETWORK_PROVIDER);
            }
            if (PermissionChecker.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                fineLoc = getLocationFor(LocationManager.GPS_PROVIDER);
            }

            if (fineLoc != null && coarseLoc != null) {
                // If we have both the fine and coarse location, return the most recent one
                return fineLoc.getTime() > coarseLoc.getTime() ? fineLoc : coarseLoc;
            }
            if (fineLoc != null) {
                return fineLoc;
            }
            // Else return the coarse location, which may be null too
            return coarseLoc;
        }

        /**
         * Returns null when there is no location service, the provider is disabled, the
         * coarse-location permission is missing on API 23 and later, or the lookup throws. A
         * thrown exception is only logged.
         */
        private Location getLocationFor(String provider) {
            if (locationManager != null) {
                try {
                    if (locationManager.isProviderEnabled(provider)) {
                        if(Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            return null;
                        return locationManager.getLastKnownLocation(provider);
                    }
                } catch (Exception e) {
                    Log.d("TwilightManager", "Failed to get last known location", e);
                }
            }
            return null;
        }

        /**
         * Computes sunrise, sunset and day state for a timestamp and position, leaving the results
         * in public fields that callers read right after each call.
         */
        private static class SolarCalculator {
            // return values to indicate twilight status
            public static final int DAY = 0;
            public static final int NIGHT = 1;

            private static SolarCalculator sInstance;

            public long sunrise;
            public long sunset;
            public int dayState;

            static SolarCalculator getInstance() {
                if (sInstance == null) {
                    sInstance = new SolarCalculator();
                }
                return sInstance;
            }

            // Computes sunrise and sunset around the given time; both are -1 when the sun
            // neither rises nor sets that day
            public void calculate(long time, double latitude, double longitude) {
                // days since 1 January 2000, 12:00 UTC
                float julianDays = (time - 946728000000L) / 8.64E7f;
                float meanAnomoly = 0.01720197f * julianDays + 6.24006f;
                double eclipticLongitude = Math.sin(meanAnomoly) * 0.03341960161924362 + meanAnomoly
                        + Math.sin(2.0f * meanAnomoly) * 0.00034906598739326
                        + Math.sin(meanAnomoly * 3.0f) * 5.236000106378924e-06 + 1.796593063 + Math.PI;
                double longitudeOffset = -longitude / 360.0;
                double julianDaysShifted = julianDays - 0.0009f;
                double julianCycle = Math.round(julianDaysShifted - longitudeOffset) + 0.0009f;
                double julianCenturyTransit = julianCycle + longitudeOffset
                        + Math.sin(meanAnomoly) * 0.0053
                        + Math.sin(2.0 * eclipticLongitude) * -0.0069;
                double sunDeclination = Math.asin(Math.sin(eclipticLongitude) * Math.sin(0.4092797040939331));
                double solarLatttude = 0.01745329238474369 * latitude;

                // A value outside -1..1 has no arc cosine. At or above 1 the sun stays below the
                // horizon all day (NIGHT); at or below -1 it stays above (DAY). Both times are
                // then -1, the sentinel updateState checks.
                double cosHourAngle = (Math.sin(-0.10471975803375244)
                        - Math.sin(solarLatttude) * Math.sin(sunDeclination))
                        / (Math.cos(solarLatttude) * Math.cos(sunDeclination));
                if (cosHourAngle >= 1.0D) {
                    dayState = NIGHT;
                    sunset = -1L;
                    sunrise = -1L;
                    return;
                }
                if (cosHourAngle <= -1.0D) {
                    dayState = DAY;
                    sunset = -1L;
                    sunrise = -1L;
                    return;
                }
                // The hour angle, as a fraction of a day, is added to and subtracted from the
                // transit day count. The results are converted back to epoch milliseconds with the
                // same offset and scale used for julianDays.
                double hourAngle = (float) (Math.acos(cosHourAngle) / 6.283185307179586D);
                sunset = Math.round((julianCenturyTransit + hourAngle) * 8.64E7d) + 946728000000L;
                sunrise = Math.round((julianCenturyTransit - hourAngle) * 8.64E7d) + 946728000000L;
                // DAY only when time lies strictly between sunrise and sunset; a time equal to
                // either counts as NIGHT.
                if (sunrise < time && sunset > time) {
                    dayState = DAY;
                } else {
                    dayState = NIGHT;
                }
            }
        }
        /**
         * Result of the last updateState; isNight is trusted until nextUpdate, an epoch
         * millisecond time.
         */
        private static class TwilightState {
            boolean isNight;
            long yesterdaySunset;
            long todaySunrise;
            long todaySunset;
            long tomorrowSunrise;
            long nextUpdate;
        }
    }

    public static void tintProgressBar(ProgressBar progressBar) {
        tintProgressBarWith(progressBar, R.attr.colorAccent, R.attr.colorAccentDark);
    }

    /**
     * Only a LayerDrawable progress drawable is changed. If the resolved accent equals the app's
     * default accent color, the drawable stays as inflated. Otherwise the secondaryProgress layer
     * gets the dark accent and the progress layer the accent through SRC_IN, which keeps each
     * layer's shape and alpha. Other layers, such as the background, are left untouched.
     */
    public static void tintProgressBarWith(ProgressBar progressBar, int accentAttrRes, int accentDarkAttrRes) {
        Drawable drawable = progressBar.getProgressDrawable();
        if(drawable instanceof LayerDrawable){
            LayerDrawable ld = (LayerDrawable) drawable;
            int colorNormal = ColorUtils.resolveThemeColor(progressBar.getContext(), accentAttrRes);
            if(colorNormal == ContextCompat.getColor(progressBar.getContext(), R.color.app_accent_color))
                return;//no tint needed for the default color

            int colorPrimary = ColorUtils.resolveThemeColor(progressBar.getContext(), accentDarkAttrRes);
            for(int i = 0; i < ld.getNumberOfLayers();i++){
                int id = ld.getId(i);
                Drawable d = null;
                int color = 0;

                switch (id){
                    case android.R.id.secondaryProgress:
                        d = ld.getDrawable(i);
                        color = colorPrimary;
                        break;
                    case android.R.id.progress:
                        d = ld.getDrawable(i);
                        color = colorNormal;
                        break;
                }
                if(d != null)
                    d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    }
}
