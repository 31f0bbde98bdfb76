/*
 * Converts Participant lists to and from Gson JSON strings, passing null through unchanged both
 * ways.
 */
package com.ralritec.core.room.converters;

import com.google.gson.Gson;
import com.ralritec.core.models.messenger.Participant;

import java.lang.reflect.Type;
import java.util.List;

public class ParticipantListConverter {
    public List<Participant> jsonToParticipants(String value) {
        // Without the TypeToken's captured element type, Gson would yield generic maps instead of
        // Participant objects.
        Type listType = new com.google.gson.reflect.TypeToken<List<Participant>>() {
        }.getType();
        return value == null ? null : new Gson().fromJson(value, listType);
    }

    public String participantsToJson(List<Participant> participants) {
        if (participants == null) {
            return null;
        }
        return new Gson().toJson(participants);
    }
}
