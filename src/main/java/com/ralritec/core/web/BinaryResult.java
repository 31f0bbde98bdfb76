package com.ralritec.core.web;

/**
 * A non-JSON answer (e.g. an image), kept as raw bytes.
 */
public class BinaryResult extends ServiceResult {
    private byte[] body;

    public byte[] getBody() {
        return body;
    }

    void setBody(byte[] body) {
        this.body = body;
    }
}
