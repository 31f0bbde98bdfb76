/*
 * Builds a Gson with the app's field naming policy and UTC date adapter, parses a one-course
 * answer, and checks that it succeeds and carries the course's name and language.
 */
package com.ralritec.core.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.junit.Test;

/** The JSON the web layer receives, read into the app's result and model classes. */
public class ResultParsingTest {
    /**
     * The naming policy decides which JSON keys fill which fields, so keys like "courses" and
     * "language" must map through it for the asserts to pass.
     */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingStrategy(new AppFieldNamingPolicy())
            .registerTypeAdapter(Date.class, new UtcDateTypeAdapter())
            .create();

    @Test
    public void coursesAnswerFillsCourseInfo() {
        GetCoursesResult result = gson.fromJson(
                "{\"courses\":[{\"id\":7,\"name\":\"Python\",\"language\":\"py\",\"isPro\":true}]}", GetCoursesResult.class);
        assertTrue(result.isSuccessful());
        assertEquals("Python", result.getCourses().get(0).getName());
        assertEquals("py", result.getCourses().get(0).getLanguage());
    }
}
