/*
 * Poll choice with an id and text; nothing here assigns either field.
 */
package com.ralritec.core.models;

public class PollChoice {
    private int id;
    private String text;

    public int getId() {
        return this.id;
    }

    public String getText() {
        return this.text;
    }
}
