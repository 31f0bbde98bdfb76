package com.ralritec.core.room.dao;

import androidx.lifecycle.LiveData;

import com.ralritec.core.models.ProfileDashboardStatistics;

/**
 * Detail Database Access (ORM) object for Profile Statistics
 */
public interface ProfileStatisticsDao {
    /**
     * Retrieves Profile Statistics's information from SQLite.
     */
    LiveData<ProfileDashboardStatistics> getStatistics();

    /**
     * Inserts one profile statistics object into the database.
     *
     * @param stats Entity to insert
     */
    void insert(ProfileDashboardStatistics stats);

    /**
     * Removes profile statistic record from the database.
     */
    void clear();
}
