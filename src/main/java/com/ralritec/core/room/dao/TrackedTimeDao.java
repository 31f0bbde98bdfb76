package com.ralritec.core.room.dao;

import androidx.lifecycle.LiveData;

import com.ralritec.core.models.TrackedData;
import com.ralritec.core.models.TrackedTime;
import com.ralritec.core.models.TrackedTimeSection;

import java.util.List;

/**
 * Detail Database Access (ORM) object Tracked Time
 */
public interface TrackedTimeDao {
    /**
     * Inserts one tracked time object into the database.
     *
     * @param trackedTime Entity to insert
     */
    void insertTrackedTime(TrackedTime trackedTime);

    /**
     * Inserts a list of tracked time objects into the database.
     *
     * @param trackedTimes List of trackedTime objects
     */
    void insertTrackedTimes(List<TrackedTime> trackedTimes);

    /**
     * Removes all tracked time records from the database.
     */
    void deleteAllTrackedTime();

    /**
     * Number of tracked time records in the database.
     */
    Integer countAllTrackedTime();

    /**
     * Observes the tracked data for the given name.
     *
     * @param name Category/topic name.
     */
    LiveData<TrackedData> observeTrackedData(String name);

    /**
     * Load tracked data as a list for updating synchronously
     * @param name Category name
     * @return List of TrackedData
     */
    List<TrackedData> loadTrackedData(String name);

    /**
     * Load tracked time by name (category/topic name)
     *
     * @param name Category/topic
     * @return TrackedTime object
     */
    TrackedTime findTrackedTimeByName(String name);

    /**
     * Removes a tracked time entity.
     */
    void deleteTrackedTime(TrackedTime trackedTime);

    /**
     * TrackedTimeSection operations.
     */

    /**
     * Inserts tracked time section
     */
    void insertTrackedTimeSection(TrackedTimeSection trackedTimeSection);

    /**
     * Removes all tracked time sections from the database.
     */
    void clearTrackedTimeSections();

    /**
     * Inserts a list of tracked time sections into the database
     */
    void insertTrackedTimeSections(List<TrackedTimeSection> trackedTimeSections);

    /**
     * Find TrackedTime Section w/ name and category
     *
     * @return TrackedTimeSection object
     */
    TrackedTimeSection findTrackedTimeSection(String name, String category);

    /**
     * Tracked time for the given category.
     *
     * @param category Category name
     */
    Integer countTrackedTime(String category);

    /**
     * Method for removing specific TrackedTimeSection
     *
     * @param trackedTime TrackedTimeSection object.
     */
    void deleteTrackedTimeSection(TrackedTimeSection trackedTime);

    /**
     * Finds tracked time by name.
     */
    TrackedTime findTrackedTime(String name);


    /**
     * Find tracked data
     * @return TrackedData object.
     */
    TrackedData findTrackedData(String name);

    /**
     * Observes every tracked data entry for the name as a list, so several matches can be seen at
     * once. The single-value observeTrackedData gives only one.
     */
    LiveData<List<TrackedData>> observeTrackedDataList(String name);

    /**
     * Updates the section row with the same date and section.
     */
    void updateTrackedTimeSection(TrackedTimeSection trackedTimeSection);

    /**
     * Updates the tracked time row with the same date.
     */
    void updateTrackedTime(TrackedTime trackedTime);

    /**
     * Zeroes the pending (not yet uploaded) seconds of every section.
     */
    void resetPendingSeconds();

    /**
     * Goal of the row nearest the given date, preferring earlier rows.
     */
    Integer findGoalForDate(String date);

    /**
     * Goal of the latest row that has one.
     */
    Integer findLatestGoal();

    /**
     * Latest row with a goal dated on or before the given date.
     */
    TrackedTime findLastTrackedTimeWithGoal(String date);

    /**
     * Returns the same list once, with no observation of later changes. The call blocks until the
     * query finishes.
     */
    List<TrackedData> loadTrackedDataList(String name);
}
