/*
 * Keeps, in a separate preferences file, a progress value that accumulates per course and a set of
 * seen lesson ids per course, both keyed by course id.
 */
package app.courses;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LessonProgressStore {

    private SharedPreferences prefs;

    public LessonProgressStore(Context context) {
        prefs = context.getSharedPreferences("user_lesson_collection_progress", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    public void addProgress(int courseId, float addValue) {
        String key = "lesson_collection_progress_" + courseId;
        float value = prefs.getFloat(key, 0.0f);
        // Adds to the stored value instead of replacing it, so passing 0.25 twice from 0 leaves
        // 0.5.
        getEditor().putFloat(key, value + addValue).apply();
    }

    public void clearProgress() {
        getEditor().clear().apply();
    }

    public float getProgress(int courseId) {
        return prefs.getFloat("lesson_collection_progress_" + courseId, 0.0f);
    }

    public void markLessonsSeen(int courseId, List<Integer> seenLessons) {
        String key = "seen_lesson_" + courseId;
        Set stringSet = prefs.getStringSet(key, new HashSet());
        // The set returned by getStringSet must not be modified, so a copy is extended and written
        // back; ids are kept as strings.
        HashSet hashSet = new HashSet(stringSet);
        Iterator<Integer> iterator = seenLessons.iterator();
        while (iterator.hasNext()) {
            hashSet.add(String.valueOf(iterator.next()));
        }
        getEditor().putStringSet(key, hashSet).apply();
    }
}
