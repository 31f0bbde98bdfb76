package com.ralritec.core.web;

import com.ralritec.core.models.Collection;
import com.ralritec.core.models.UserLesson;

import java.util.ArrayList;

/**
 * A user lesson, or a list of lesson items.
 */
public class GetItemResult extends ServiceResult {
    private UserLesson lesson;
    private ArrayList<Collection.Item> lessons;

    public UserLesson getLesson() {
        return lesson;
    }

    public ArrayList<Collection.Item> getLessons() {
        return lessons;
    }
}
