package com.ralritec.core.models.landingconfig;

/**
 * One text or button of the landing page. Position, width and font size are fractions of the
 * smaller screen side (a phone font size of 1 or more is in sp); the Ipad values apply on tablets.
 * Text id 1 is the title; button id 1 starts onboarding and button id 2 opens login. Underline
 * style 0 is a plain button, 1 an underlined link aligned to the end.
 */
public class LandingPageViewConfig {
    private int id;
    private String text = "";
    private String fontFamily = "";
    private String foregroundColor = "";
    private String foregroundColorDark = "";
    private String backgroundColor = "";
    private int underlineStyle;
    private float cornerRadius;
    private float cornerRadiusIpad;
    private float fontSize;
    private float fontSizeIpad;
    private float width;
    private float widthIpad;
    private float left;
    private float leftIpad;
    private float top;
    private float topIpad;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public float getCornerRadiusIpad() {
        return cornerRadiusIpad;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public float getFontSize() {
        return fontSize;
    }

    public float getFontSizeIpad() {
        return fontSizeIpad;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public String getForegroundColorDark() {
        return foregroundColorDark;
    }

    public int getId() {
        return id;
    }

    public float getLeft() {
        return left;
    }

    public float getLeftIpad() {
        return leftIpad;
    }

    public String getText() {
        return text;
    }

    public float getTop() {
        return top;
    }

    public float getTopIpad() {
        return topIpad;
    }

    public int getUnderlineStyle() {
        return underlineStyle;
    }

    public float getWidth() {
        return width;
    }

    public float getWidthIpad() {
        return widthIpad;
    }
}
