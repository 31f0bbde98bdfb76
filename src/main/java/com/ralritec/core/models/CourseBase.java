/*
 * Contract for a course that exposes only its numeric id and its display name.
 */
package com.ralritec.core.models;

public interface CourseBase {
    int getId();

    String getName();
}
