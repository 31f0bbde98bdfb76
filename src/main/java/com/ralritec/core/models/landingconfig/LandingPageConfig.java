package com.ralritec.core.models.landingconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Server-driven look of the landing page: background colours and image for light and dark mode,
 * the texts and buttons to place, and the sign-up screens' background colour. Colours are strings
 * that Color.parseColor reads, e.g. "#1B1B1F". The background image names a bundled asset
 * ("anim1", "image1" or "image2").
 */
public class LandingPageConfig {
    private String backgroundColor = "";
    private String backgroundColorDark = "";
    private String backgroundImageUrl = "";
    private String backgroundImageUrlDark = "";
    private String signUpBackgroundColor = "";
    private List<LandingPageViewConfig> texts = new ArrayList<>();
    private List<LandingPageViewConfig> buttons = new ArrayList<>();

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundColorDark() {
        return backgroundColorDark;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getBackgroundImageUrlDark() {
        return backgroundImageUrlDark;
    }

    public List<LandingPageViewConfig> getButtons() {
        return buttons;
    }

    public String getSignUpBackgroundColor() {
        return signUpBackgroundColor;
    }

    public List<LandingPageViewConfig> getTexts() {
        return texts;
    }
}
