/*
 * Gson deserializer that picks the concrete background class from the JSON "type" field. It then
 * hands the same element back to the context, which deserializes it as ImageBackground,
 * ColorBackground or GradientBackground.
 */
package com.ralritec.app.views.postBackground;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ralritec.core.models.PostBackground;

import java.lang.reflect.Type;

public class PostBackgroundDeserializer implements JsonDeserializer<PostBackground> {

	@Override
	public PostBackground deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {

		// The element must be a JSON object for this cast to succeed.
		JsonObject jsonObject = (JsonObject) element;
		JsonElement typeElement = jsonObject.get("type");

		if (typeElement != null) {
			String typeString = typeElement.getAsString();
			switch (typeString) {
				case "image":
					return context.deserialize(element, ImageBackground.class);
				case "color":
					return context.deserialize(element, ColorBackground.class);
				case "gradient":
					return context.deserialize(element, GradientBackground.class);
			}
		}
		// A missing "type", or any value other than the three above, yields null rather than an
		// exception.
		return null;
	}
}
