/*
 * Gives the screen the profile dashboard statistics held in the shared app database, as the
 * LiveData returned by its statistics DAO; nothing is loaded here.
 */
package com.ralritec.app.ui.feed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.ralritec.app.App;
import com.ralritec.core.models.ProfileDashboardStatistics;
import com.ralritec.core.room.AppDatabase;

public class ProfileStatisticsViewModel extends ViewModel {
    private AppDatabase database;

    public ProfileStatisticsViewModel() {
        database = AppDatabase.getInstance(App.getInstance(), App.getInstance().getDbProvider());
    }

    public LiveData<ProfileDashboardStatistics> getProfileStatistics() {
        return database.getStatisticsDao().getStatistics();
    }
}
