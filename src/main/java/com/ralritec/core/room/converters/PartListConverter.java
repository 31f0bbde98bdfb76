/*
 * Converts UserLesson.Part lists to and from Gson JSON strings, passing null through unchanged
 * both ways.
 */
package com.ralritec.core.room.converters;

import com.google.gson.Gson;
import com.ralritec.core.models.UserLesson;

import java.lang.reflect.Type;
import java.util.List;

public class PartListConverter {
    public List<UserLesson.Part> jsonToParts(String value) {
        // The TypeToken subclass keeps the generic element type so Gson builds Part objects, not
        // maps.
        Type listType = new com.google.gson.reflect.TypeToken<List<UserLesson.Part>>() {
        }.getType();
        return value == null ? null : new Gson().fromJson(value, listType);
    }

    public String partsToJson(List<UserLesson.Part> parts) {
        if (parts == null) {
            return null;
        }
        return new Gson().toJson(parts);
    }
}
