/*
 * Holds one question's content: the question and text, tip and hint strings, its answers, and an
 * optional span of a linked video between videoStart and videoEnd. Every field but answers has a
 * setter. answers has only a getter that returns the list itself, so changes to the answers are
 * made on that list.
 */
package com.ralritec.core.models;

import java.util.List;

/**
 * One question of a lesson. type picks the quiz view; for types 5, 7 and 9 every answer text is
 * an image id. textContent may hold [img id=..] tags.
 */
public class Quiz {
    private int id;
    private int type;
    private String question;
    private String textContent;
    private String tip;
    private String hint;
    /**
     * Floats, so positions can be fractional. No check keeps videoStart at or below videoEnd, and
     * the setters do not validate them either.
     */
    private float videoStart;
    private float videoEnd;
    private String linkedVideoId;
    private List<Answer> answers;

    /**
     * Null when no answers were filled in. Unlike Answer.getProperties, no empty collection is
     * substituted here.
     */
    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * The hint and the tip are separate texts with their own setters; setting one leaves the other
     * unchanged.
     */
    public String getHint() {
        return hint;
    }

    public int getId() {
        return id;
    }

    public String getLinkedVideoId() {
        return linkedVideoId;
    }

    public String getQuestion() {
        return question;
    }

    public String getTextContent() {
        return textContent;
    }

    public String getTip() {
        return tip;
    }

    public int getType() {
        return type;
    }

    public float getVideoEnd() {
        return videoEnd;
    }

    public float getVideoStart() {
        return videoStart;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLinkedVideoId(String linkedVideoId) {
        this.linkedVideoId = linkedVideoId;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVideoEnd(float videoEnd) {
        this.videoEnd = videoEnd;
    }

    public void setVideoStart(float videoStart) {
        this.videoStart = videoStart;
    }
}
