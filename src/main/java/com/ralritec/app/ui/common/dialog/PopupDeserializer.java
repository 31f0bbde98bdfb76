/*
 * Gson deserializer that picks the concrete Popup subclass from the JSON "type" string and hands
 * the field mapping back to the context. "poll" and "pro" map straight to their classes.
 * "goalPoll" also builds a PollGoalData list from its choices. A missing or unrecognised type
 * falls back to PopupStub.
 */
package com.ralritec.app.ui.common.dialog;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ralritec.core.models.PollChoice;
import com.ralritec.core.models.PollGoalData;
import com.ralritec.core.models.PollGoalPopup;
import com.ralritec.core.models.PollPopup;
import com.ralritec.core.models.Popup;
import com.ralritec.core.models.PopupStub;
import com.ralritec.core.models.ProPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PopupDeserializer implements JsonDeserializer<Popup> {

	@Override
	public Popup deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
		JsonObject root = (JsonObject) json;
		JsonElement typeElement = root.get("type");
		if (typeElement != null) {
			switch (typeElement.getAsString()) {
				case "poll": {
					return context.deserialize(json, PollPopup.class);
				}
				case "goalPoll": {
					PollGoalPopup pollPopup = context.deserialize(json, PollGoalPopup.class);
					// A separate Gson parses each choice's text, because that text is its own JSON
					// document and not part of the element tree given to this deserializer.
					Gson gson = new Gson();
					List<PollGoalData> dataList = new ArrayList<>();
					// Each choice carries its goal data as JSON in its text
					for (PollChoice choice : pollPopup.getChoices()) {
						PollGoalData data = gson.fromJson(choice.getText(), PollGoalData.class);
						// The choice's id is copied onto the parsed data so each goal stays paired
						// with the choice it came from.
						data.setId(choice.getId());
						dataList.add(data);
					}
					pollPopup.setGoals(dataList);
					return pollPopup;
				}
				case "pro": {
					return context.deserialize(json, ProPopup.class);
				}
			}
		}
		return context.deserialize(json, PopupStub.class);
	}
}
