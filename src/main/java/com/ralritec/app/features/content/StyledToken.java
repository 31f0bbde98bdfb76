/*
 * Holds a character range of the whole text, given as start and end offsets, with the color for it
 * and an optional payload object.
 */
package com.ralritec.app.features.content;

public class StyledToken
{
    private int start = 0;
    private int end = 0;
    private int color = 0;
    private Object payload;

    public StyledToken(String token, int start, int end, int color) {
        this.start = start;
        this.end = end;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public int getEnd() {
        return end;
    }

    public Object getPayload() {
        return payload;
    }

    public int getStart() {
        return start;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Moves both ends by n, keeping the length; start 5 and end 9 with shift(3) give 8 and 12.
     */
    public void shift(int n) {
        start = start + n;
        end = end + n;
    }
}
