/*
 * One glossary entry: a pattern string, the term and its text. All three are plain stored values
 * with no checks.
 */
package com.ralritec.core.models;

public class GlossaryTerm {
    private String pattern;
    private String term;
    private String text;

    public String getPattern() {
        return pattern;
    }

    public String getTerm() {
        return term;
    }

    public String getText() {
        return text;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public void setText(String text) {
        this.text = text;
    }
}
