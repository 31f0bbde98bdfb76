/*
 * Course record that implements CourseBase and adds flags, counts and display data. Only id, name,
 * alias, language and languageName are carried over by copy(); everything else is read through
 * getters. Only some fields have setters. getShortName picks a short label from the language
 * fields and falls back to the name.
 */
package com.ralritec.core.models;

public class CourseInfo implements CourseBase {
    public static final int DEFAULT = 1;
    public static final int LARGE = 2;

    private int id;
    private String name;
    private String alias;
    private String language;
    private String languageName;
    private boolean isEnabled;
    private boolean isPlayEnabled;
    private boolean isPlaygroundEnabled;
    private boolean isQuizFactoryEnabled;
    private boolean isLessonFactoryEnabled;
    private String icon;
    private int players;
    private int learners;
    private int version;
    private int size;
    private boolean isPro;
    private String storeId;

    /**
     * Produces a partial duplicate. Only the five identity and language fields are copied, so the
     * copy's flags are false, its counts, version and size are 0, and its icon and store id are
     * null, whatever the source held.
     */
    public CourseInfo copy() {
        CourseInfo cs = new CourseInfo();
        cs.id = id;
        cs.name = name;
        cs.alias = alias;
        cs.language = language;
        cs.languageName = languageName;
        return cs;
    }

    public String getAlias() {
        return alias;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public String getLanguageName() {
        return languageName;
    }

    public int getLearners() {
        return learners;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getPlayers() {
        return players;
    }

    /**
     * Prefers languageName when it has fewer than 4 characters, then the upper-cased language
     * code, then name. For example, languageName "C#" returns "C#". languageName "Python" with
     * language "py" returns "PY". If both language fields are null, the result is name, which may
     * itself be null.
     */
    public String getShortName() {
        if(languageName != null && languageName.length() < 4)
            return languageName;
        if(language != null)
            return language.toUpperCase();
        return name;
    }

    public int getSize() {
        return size;
    }

    public String getStoreId() {
        return storeId;
    }

    public int getVersion() {
        return version;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isLessonFactoryEnabled() {
        return isLessonFactoryEnabled;
    }

    public boolean isPlayEnabled() {
        return isPlayEnabled;
    }

    public boolean isPlaygroundEnabled() {
        return isPlaygroundEnabled;
    }

    public boolean isPro() {
        return isPro;
    }

    public boolean isQuizFactoryEnabled() {
        return isQuizFactoryEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public void setPlayEnabled(boolean playEnabled) {
        isPlayEnabled = playEnabled;
    }

    public void setPlaygroundEnabled(boolean playgroundEnabled) {
        isPlaygroundEnabled = playgroundEnabled;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }
}
