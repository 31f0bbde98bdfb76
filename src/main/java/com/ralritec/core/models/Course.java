/*
 * Holds a whole course as a tree of modules plus a glossary, and gives indexed access to the
 * modules. Only the scalar fields have setters. The modules, glossary, versionCode and isPro
 * fields keep whatever the object was filled with.
 */
package com.ralritec.core.models;

import java.util.List;

/**
 * A full course with its modules, lessons and quizzes, as loaded from the server or the local
 * copy. versionCode identifies the content so the server can answer "not updated".
 */
public class Course implements CourseBase {
    private int id;
    private String name;
    private String alias;
    private String language;
    private String tags;
    /**
     * The version number and the versionCode string are separate fields. Nothing here keeps them
     * in step, and only version can be set.
     */
    private int version;
    private String versionCode;
    private boolean isPro;
    private boolean hasAdditionalLessons;
    private List<Module> modules;
    private List<Glossary> glossary;

    public String getAlias() {
        return alias;
    }

    public List<Glossary> getGlossary() {
        return glossary;
    }

    /**
     * Implements CourseBase, as getName does.
     */
    @Override
    public int getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Passes index straight to List.get. An index outside 0 to getModuleCount() minus 1 throws
     * IndexOutOfBoundsException, and a null modules list throws NullPointerException.
     */
    public Module getModule(int index) {
        return modules.get(index);
    }

    /**
     * Counts modules only; lesson counts come from each Module.
     */
    public int getModuleCount() {
        return modules.size();
    }

    /**
     * Returns the field's own list object, so changes made through it show in getModule and
     * getModuleCount.
     */
    public List<Module> getModules() {
        return modules;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Space-separated discussion tags, or null.
     */
    public String getTags() {
        return tags;
    }

    public int getVersion() {
        return version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public boolean hasAdditionalLessons() {
        return hasAdditionalLessons;
    }

    public boolean isPro() {
        return isPro;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setHasAdditionalLessons(boolean hasAdditionalLessons) {
        this.hasAdditionalLessons = hasAdditionalLessons;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
