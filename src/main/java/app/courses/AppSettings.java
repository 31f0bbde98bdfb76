package app.courses;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralritec.core.models.AppUnlockLevel;
import com.ralritec.core.models.AppUnlockLevelConfig;
import com.ralritec.core.models.TrackedAction;
import com.ralritec.core.models.experiment.Experiments;
import com.ralritec.core.models.landingconfig.LandingPageConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The app's own settings: language, theme, text sizes, sound, code editor choices, learn goal,
 * onboarding counters and the server configs the app keeps between launches. Everything lives in
 * the preferences that StorageHelper wraps, so plain keys written through getPreferences() and
 * through these getBoolean/putBoolean/getInt/setInt calls are the same values.
 */
public class AppSettings {

    private static final String KEY_LANGUAGE = "app_language";
    private static final String KEY_THEME_NAME = "app_theme_name";
    private static final String KEY_NIGHT_MODE = "app_night_mode";
    private static final String KEY_DEFAULT_SECTION = "app_default_section";
    private static final String KEY_SOUND_ENABLED = "app_sound_enabled";
    private static final String KEY_VIDEO_MUTED = "app_video_muted";
    private static final String KEY_LOCATION_ENABLED = "app_location_enabled";
    private static final String KEY_LOCATION_REQUESTED = "app_location_permission_requested";
    private static final String KEY_TEXT_SIZE = "app_text_size";
    private static final String KEY_LESSON_FONT_SIZE = "app_lesson_font_size";
    private static final String KEY_CODE_THEME = "code_editor_theme";
    private static final String KEY_CODE_TEXT_SIZE = "code_editor_text_size";
    private static final String KEY_CODE_UI_MODE = "code_editor_ui_mode";
    private static final String KEY_LEARN_GOAL = "learn_goal_seconds";
    private static final String KEY_LEARN_GOAL_SHOWN = "learn_goal_shown";
    private static final String KEY_LAST_GOAL_REACHED = "learn_goal_last_reached_date";
    private static final String KEY_COMPLETED_LESSONS = "completed_lessons_count";
    private static final String KEY_UNLOCK_LEVELS = "app_unlock_levels";
    private static final String KEY_UNLOCKED_LEVELS = "app_unlocked_level_ids";
    private static final String KEY_EXPERIMENTS = "dynamic_flow_experiments";
    private static final String KEY_UI_CONFIGURATION = "landing_ui_configuration";
    private static final String KEY_TRACKED_ACTIONS = "tracked_actions";
    private static final String KEY_PRO_PROMPT_SHOWN = "onboarding_pro_prompt_shown_count";
    private static final String KEY_PRO_PROMPT_SKIPPED = "onboarding_pro_prompt_last_count";

    private static final String DEFAULT_THEME = "AppTheme.Default";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final List<String> SUPPORTED_LANGUAGES = Collections.unmodifiableList(Arrays.asList("en", "ru", "es"));

    /**
     * Keys that reset() clears: the user's look-and-feel choices. The landing config,
     * the language, the experiments, onboarding counters, unlock data and queued tracking survive.
     */
    private static final String[] RESET_KEYS = {
            KEY_THEME_NAME, KEY_NIGHT_MODE, KEY_DEFAULT_SECTION, KEY_SOUND_ENABLED, KEY_VIDEO_MUTED,
            KEY_TEXT_SIZE, KEY_LESSON_FONT_SIZE, KEY_CODE_THEME, KEY_CODE_TEXT_SIZE, KEY_CODE_UI_MODE
    };

    private final Context context;
    private final StorageHelper storage;
    private final boolean localizationEnabled;
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    private Experiments experiments;
    private LandingPageConfig uiConfiguration;
    private List<AppUnlockLevelConfig> levelConfigs;
    private final List<TrackedAction> trackedActions = new ArrayList<>();

    public AppSettings(Context context, StorageHelper storage, boolean localizationEnabled) {
        this.context = context;
        this.storage = storage;
        this.localizationEnabled = localizationEnabled;
        experiments = readJson(KEY_EXPERIMENTS, Experiments.class);
        uiConfiguration = readJson(KEY_UI_CONFIGURATION, LandingPageConfig.class);
        Type levelsType = new TypeToken<List<AppUnlockLevelConfig>>() {}.getType();
        levelConfigs = readJson(KEY_UNLOCK_LEVELS, levelsType);
        List<TrackedAction> savedActions = readJson(KEY_TRACKED_ACTIONS, new TypeToken<List<TrackedAction>>() {}.getType());
        if (savedActions != null) {
            trackedActions.addAll(savedActions);
        }
    }

    /**
     * The language saved in the preferences of the given context, for use before the settings
     * object exists (attachBaseContext). Falls back to the device language when it is supported,
     * else English.
     */
    public static String getSavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String language = prefs.getString(KEY_LANGUAGE, null);
        return language != null ? language : deviceLanguage();
    }

    private static String deviceLanguage() {
        String device = Locale.getDefault().getLanguage();
        return SUPPORTED_LANGUAGES.contains(device) ? device : DEFAULT_LANGUAGE;
    }

    private SharedPreferences prefs() {
        return storage.getPrefs();
    }

    private <T> T readJson(String key, Type type) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            // A value that no longer parses counts as absent.
            return null;
        }
    }

    private void writeJson(String key, Object value) {
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, gson.toJson(value)).apply();
        }
    }

    // Language

    /**
     * With localization off the app always runs in English.
     */
    public String getLanguage() {
        if (!localizationEnabled) {
            return DEFAULT_LANGUAGE;
        }
        return getSavedLanguage(context);
    }

    public void setLanguage(String language) {
        prefs().edit().putString(KEY_LANGUAGE, language).apply();
    }

    public List<String> getSupportedLanguages() {
        return localizationEnabled ? SUPPORTED_LANGUAGES : Collections.singletonList(DEFAULT_LANGUAGE);
    }

    public boolean isLanguageLocked() {
        return !localizationEnabled;
    }

    // Look and feel

    /**
     * The style name of the chosen color theme, e.g. "AppTheme.Indigo".
     */
    public String getThemeName() {
        return prefs().getString(KEY_THEME_NAME, DEFAULT_THEME);
    }

    public void setThemeName(String themeName) {
        prefs().edit().putString(KEY_THEME_NAME, themeName).apply();
    }

    public String getSelectedTheme() {
        return getThemeName();
    }

    /**
     * The style applied to activities; the same as the theme name.
     */
    public String getStyleName() {
        return getThemeName();
    }

    /**
     * The accent part of the theme name, e.g. "Indigo" for "AppTheme.Indigo".
     */
    public String getAccentName() {
        String theme = getThemeName();
        int dot = theme.lastIndexOf('.');
        return dot >= 0 ? theme.substring(dot + 1) : theme;
    }

    /**
     * 0 follows the time of day, 1 keeps the light theme and 2 the dark one.
     */
    public int getNightMode() {
        return prefs().getInt(KEY_NIGHT_MODE, 1);
    }

    public void setNightMode(int nightMode) {
        prefs().edit().putInt(KEY_NIGHT_MODE, nightMode).apply();
    }

    /**
     * The home tab opened at start, an index into R.array.app_section_names.
     */
    public int getDefaultSection() {
        return prefs().getInt(KEY_DEFAULT_SECTION, 0);
    }

    public void setDefaultSection(int section) {
        prefs().edit().putInt(KEY_DEFAULT_SECTION, section).apply();
    }

    /**
     * Text size in sp for lessons, comments and code tasks; 0 means none was chosen.
     */
    public int getTextSize() {
        return prefs().getInt(KEY_TEXT_SIZE, 0);
    }

    public void setTextSize(int textSize) {
        prefs().edit().putInt(KEY_TEXT_SIZE, textSize).apply();
    }

    /**
     * Font size of lesson and quiz text; 0 means the default size.
     */
    public int getLessonFontSize() {
        return prefs().getInt(KEY_LESSON_FONT_SIZE, 0);
    }

    public void setLessonFontSize(int fontSize) {
        prefs().edit().putInt(KEY_LESSON_FONT_SIZE, fontSize).apply();
    }

    /**
     * Quizzes in challenges use the font size chosen in lessons.
     */
    public int getFontSize() {
        return getTextSize();
    }

    // Sound, video and location

    public boolean isSoundEnabled() {
        return prefs().getBoolean(KEY_SOUND_ENABLED, true);
    }

    public void setSoundEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply();
    }

    public boolean isMuted() {
        return prefs().getBoolean(KEY_VIDEO_MUTED, false);
    }

    public void setMuted(boolean muted) {
        prefs().edit().putBoolean(KEY_VIDEO_MUTED, muted).apply();
    }

    public boolean isLocationEnabled() {
        return prefs().getBoolean(KEY_LOCATION_ENABLED, false);
    }

    /**
     * Also records that the location permission has been asked for.
     */
    public void setLocationEnabled(boolean enabled) {
        prefs().edit()
                .putBoolean(KEY_LOCATION_ENABLED, enabled)
                .putBoolean(KEY_LOCATION_REQUESTED, true)
                .apply();
    }

    public boolean isLocationTrackingEnabled() {
        return isLocationEnabled();
    }

    public void setLocationTrackingEnabled(boolean enabled) {
        setLocationEnabled(enabled);
    }

    public boolean wasLocationPermissionRequested() {
        return prefs().getBoolean(KEY_LOCATION_REQUESTED, false);
    }

    // Code editors

    /**
     * How code in a language is edited: 2 for web code, which has separate HTML, CSS and JS tabs,
     * and 0 for the single-file editor.
     */
    public int getEditorType(String language) {
        return isWebLanguage(language) ? 2 : 0;
    }

    /**
     * 0 when the editor stands alone and owns the menu; otherwise it is a page of the playground
     * tabs.
     */
    public int getEditorMode(String language) {
        return getEditorType(language);
    }

    /**
     * 2 when the output is a rendered page built from the sources, 0 when it comes from running
     * the code on the server.
     */
    public int getOutputMode(String language) {
        return isWebLanguage(language) ? 2 : 0;
    }

    private static boolean isWebLanguage(String language) {
        if (language == null) {
            return false;
        }
        switch (language) {
            case "web":
            case "html":
            case "css":
            case "js":
            case "jsx":
                return true;
            default:
                return false;
        }
    }

    /**
     * Editor color theme: 2 is dark.
     */
    public int getCodeTheme() {
        return prefs().getInt(KEY_CODE_THEME, 1);
    }

    public void setCodeTheme(int theme) {
        prefs().edit().putInt(KEY_CODE_THEME, theme).apply();
    }

    public int getTheme() {
        return getCodeTheme();
    }

    public void setTheme(int theme) {
        setCodeTheme(theme);
    }

    /**
     * Editor text size in sp; 0 keeps the layout's size.
     */
    public int getCodeTextSize() {
        return prefs().getInt(KEY_CODE_TEXT_SIZE, 0);
    }

    public void setCodeTextSize(int textSize) {
        prefs().edit().putInt(KEY_CODE_TEXT_SIZE, textSize).apply();
    }

    /**
     * 1 for the slim editor UI, 0 for the full one.
     */
    public int getCodeUiMode() {
        return prefs().getInt(KEY_CODE_UI_MODE, 0);
    }

    public void setCodeUiMode(int mode) {
        prefs().edit().putInt(KEY_CODE_UI_MODE, mode).apply();
    }

    public int getUiMode() {
        return getCodeUiMode();
    }

    // Learn goal

    /**
     * Daily learning goal in seconds; 0 means no goal.
     */
    public int getDailyGoal() {
        return prefs().getInt(KEY_LEARN_GOAL, 0);
    }

    public void setLearnGoal(int seconds) {
        prefs().edit().putInt(KEY_LEARN_GOAL, seconds).apply();
    }

    public void setLearnGoalShown(boolean shown) {
        prefs().edit().putBoolean(KEY_LEARN_GOAL_SHOWN, shown).apply();
    }

    /**
     * True once the learn goal setup was shown and finished.
     */
    public boolean isLearnGoalShown() {
        return prefs().getBoolean(KEY_LEARN_GOAL_SHOWN, false);
    }

    /**
     * The day the goal was last reached, as TimeSpent.Util.formatDate writes it; "" when never.
     */
    public String getLastGoalReachedDate() {
        return prefs().getString(KEY_LAST_GOAL_REACHED, "");
    }

    public void setLastGoalReachedDate(String date) {
        prefs().edit().putString(KEY_LAST_GOAL_REACHED, date).apply();
    }

    // Gradual unlocking of app sections

    public List<AppUnlockLevelConfig> getLevelConfigs() {
        return levelConfigs;
    }

    public void setAppUnlockLevels(List<AppUnlockLevelConfig> levels) {
        levelConfigs = levels;
        writeJson(KEY_UNLOCK_LEVELS, levels);
    }

    public int getCompletedLessonsCount() {
        return prefs().getInt(KEY_COMPLETED_LESSONS, 0);
    }

    /**
     * Counts a lesson the user completed, toward the lesson counts that open app sections.
     */
    public void addCompletedLesson() {
        prefs().edit().putInt(KEY_COMPLETED_LESSONS, getCompletedLessonsCount() + 1).apply();
    }

    /**
     * Opens a level ahead of its lesson count.
     */
    public void unlockLevel(AppUnlockLevel level) {
        Set<String> ids = new HashSet<>(prefs().getStringSet(KEY_UNLOCKED_LEVELS, new HashSet<String>()));
        ids.add(Integer.toString(level.getId()));
        prefs().edit().putStringSet(KEY_UNLOCKED_LEVELS, ids).apply();
    }

    public boolean isLevelOverridden(AppUnlockLevel level) {
        return prefs().getStringSet(KEY_UNLOCKED_LEVELS, Collections.<String>emptySet())
                .contains(Integer.toString(level.getId()));
    }

    // Server configs

    public Experiments getExperiments() {
        return experiments;
    }

    public void setExperiments(Experiments experiments) {
        this.experiments = experiments;
        writeJson(KEY_EXPERIMENTS, experiments);
    }

    public LandingPageConfig getUiConfiguration() {
        return uiConfiguration;
    }

    public void setUiConfiguration(LandingPageConfig configuration) {
        this.uiConfiguration = configuration;
        writeJson(KEY_UI_CONFIGURATION, configuration);
    }

    public LandingPageConfig getLandingConfig() {
        return uiConfiguration;
    }

    public LandingPageConfig getLandingPageConfig() {
        return uiConfiguration;
    }

    // Onboarding pro prompt counters

    public int getShownCount() {
        return prefs().getInt(KEY_PRO_PROMPT_SHOWN, 0);
    }

    public void setShownCount(int count) {
        prefs().edit().putInt(KEY_PRO_PROMPT_SHOWN, count).apply();
    }

    public int getLastPromptCount() {
        return prefs().getInt(KEY_PRO_PROMPT_SKIPPED, 0);
    }

    public void setLastPromptCount(int count) {
        prefs().edit().putInt(KEY_PRO_PROMPT_SKIPPED, count).apply();
    }

    // Tracked actions waiting for upload

    public synchronized List<TrackedAction> getTrackedActions() {
        return new ArrayList<>(trackedActions);
    }

    public synchronized void addTrackedAction(TrackedAction action) {
        trackedActions.add(action);
        writeJson(KEY_TRACKED_ACTIONS, trackedActions);
    }

    public synchronized void clearTrackedActions() {
        trackedActions.clear();
        writeJson(KEY_TRACKED_ACTIONS, null);
    }

    // Plain values

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    // Resets

    /**
     * Forgets what was recorded about purchases, so the pro prompt and the purchase history
     * upload run again.
     */
    public void resetPurchaseState() {
        prefs().edit()
                .remove("pro_popup_shown")
                .remove("purchase_history_checksum")
                .apply();
    }

    public void reset() {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : RESET_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }
}
