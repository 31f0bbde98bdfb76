package com.ralritec.core.models;

/**
 * Abstract, with read-only id, type and textColor. No setters are declared.
 */
public abstract class PostBackground {

    private int id;
    private String type;
    private String textColor;

    public int getId() {
        return id;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getType() {
        return type;
    }
}
