/*
 * Reads tracked time from the shared app database as LiveData: a list from the first date of the
 * last seven days, and the entry for today.
 */
package com.ralritec.app.ui.feed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.ralritec.app.App;
import com.ralritec.core.models.TimeSpent;
import com.ralritec.core.models.TrackedData;
import com.ralritec.core.room.AppDatabase;

import java.util.Calendar;
import java.util.List;

public class TimeSpentViewModel extends ViewModel {
    private AppDatabase database;

    public TimeSpentViewModel() {
        database = AppDatabase.getInstance(App.getInstance(), App.getInstance().getDbProvider());
    }

    public LiveData<List<TrackedData>> getTimeSpentLast7Days() {
        return database.getTrackedTimeDao().observeTrackedDataList(TimeSpent.Util.getFirstDateOfLast7Days(0));
    }

    public LiveData<TrackedData> getTodayTimeSpent() {
        // Today's date string is computed once per call, so a LiveData returned here keeps that
        // day's key even after the date changes.
        return database.getTrackedTimeDao().observeTrackedData(TimeSpent.Util.formatDate(Calendar.getInstance().getTime()));
    }
}
