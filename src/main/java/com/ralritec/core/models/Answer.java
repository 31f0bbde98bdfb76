package com.ralritec.core.models;

import java.util.HashMap;
import java.util.Map;

/**
 * One answer of a quiz. For image quizzes text holds the image id. properties carries extras
 * such as the "prefix" and "postfix" shown around a type-in field.
 */
public class Answer {
    private String text;
    private boolean isCorrect;
    private Map<String, String> properties;

    /**
     * Never null: an answer sent without properties gets an empty map.
     */
    public Map<String, String> getProperties() {
        if (properties == null) {
            properties = new HashMap<>();
        }
        return properties;
    }

    public String getText() {
        return text;
    }

    public boolean isCorrect() {
        return isCorrect;
    }
}
