package com.ralritec.core.models.messenger;

/**
 * A server message id: 12 bytes written as 24 hex digits, starting with the creation time, so
 * that a later message has a greater id. Ids compare byte by byte as unsigned values.
 */
public class ObjectId implements Comparable<ObjectId> {
    private final byte[] bytes = new byte[12];

    /**
     * @throws IllegalArgumentException when hex is not 24 hex digits
     */
    public ObjectId(String hex) {
        if (hex == null || hex.length() != 24) {
            throw new IllegalArgumentException("invalid ObjectId: " + hex);
        }
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("invalid ObjectId: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
    }

    /**
     * -1, 0 or 1 as this id is older than, equal to or newer than the other.
     */
    @Override
    public int compareTo(ObjectId other) {
        for (int i = 0; i < bytes.length; i++) {
            int a = bytes[i] & 0xff;
            int b = other.bytes[i] & 0xff;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
