/*
 * Room migration that creates the TimeSpent and ProfileDashboardStatistics tables and leaves
 * existing tables untouched.
 */
package com.ralritec.core.room.migrations;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class CreateTimeSpentAndDashboardTables extends Migration {
    public CreateTimeSpentAndDashboardTables(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        // TimeSpent keys one row per date string and has a total and a temp column for each of six
        // activities. All fifteen columns are NOT NULL with no default, so every insert must
        // supply them all.
        database.execSQL("CREATE TABLE TimeSpent (date TEXT NOT NULL,totalTimeLearn INTEGER NOT NULL,tempTimeLearn INTEGER NOT NULL,totalTimeCodePlayground INTEGER NOT NULL,tempTimeCodePlayground INTEGER NOT NULL,totalTimePlay INTEGER NOT NULL,tempTimePlay INTEGER NOT NULL,totalTimeQaDiscussions INTEGER NOT NULL,tempTimeQaDiscussions INTEGER NOT NULL,totalTimeFactory INTEGER NOT NULL,tempTimeFactory INTEGER NOT NULL,totalTimeUserPost INTEGER NOT NULL,tempTimeUserPost INTEGER NOT NULL,dailyGoalMin INTEGER NOT NULL,isDefaultGoal INTEGER NOT NULL,PRIMARY KEY (date))");
        // Only streak, streakMax and totalStreak may be NULL, and nearbyLearners is the key, so no
        // two rows share its value.
        database.execSQL("CREATE TABLE ProfileDashboardStatistics (nearbyLearners INTEGER NOT NULL,visits INTEGER NOT NULL,streak INTEGER,streakMax INTEGER,totalStreak INTEGER,PRIMARY KEY (nearbyLearners))");
    }
}
