/*
 * Carries collection data back from a request; the getters hand out the stored fields as they are,
 * and any field the answer left out stays null.
 */
package com.ralritec.core.web;

import com.ralritec.core.models.Collection;

import java.util.List;

/**
 * Lesson collections, one collection, or a page of its lessons.
 */
public class GetCollectionsResult extends ServiceResult {
    private Collection collection;
    private List<Collection> collections;
    private List<Collection.Item> lessons;

    public Collection getCollection() {
        return collection;
    }

    public List<Collection> getCollections() {
        return collections;
    }

    public List<Collection.Item> getLessons() {
        return lessons;
    }
}
