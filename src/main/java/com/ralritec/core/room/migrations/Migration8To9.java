package com.ralritec.core.room.migrations;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Replaces the one-row-per-day TimeSpent table with TrackedTime (the day and its goal) and
 * TrackedTimeSection (seconds per day and section). Stored days are carried over, so time already
 * tracked and not yet uploaded is kept.
 */
public class Migration8To9 extends Migration {
    /**
     * Section names the time tracker reports, in the order of the TimeSpent column suffixes they
     * come from.
     */
    private static final String[][] SECTIONS = {
            {"learn", "Learn"},
            {"codePlayground", "CodePlayground"},
            {"play", "Play"},
            {"qaDiscussions", "QaDiscussions"},
            {"factory", "Factory"},
            {"userPost", "UserPost"}
    };

    public Migration8To9(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        // Both tables must match Room's expected schema exactly, including the cascading foreign
        // key from a section to its day.
        database.execSQL("CREATE TABLE TrackedTime (date TEXT NOT NULL,goal INTEGER,PRIMARY KEY (date))");
        database.execSQL("CREATE TABLE TrackedTimeSection (date TEXT NOT NULL,section TEXT NOT NULL,seconds INTEGER NOT NULL,pendingSeconds INTEGER NOT NULL,PRIMARY KEY (date, section),FOREIGN KEY (date) REFERENCES TrackedTime (date) ON UPDATE NO ACTION ON DELETE CASCADE)");

        // Days come over first, so every section row below has its day. The daily goal stays in
        // minutes.
        database.execSQL("INSERT INTO TrackedTime (date, goal) SELECT date, dailyGoalMin FROM TimeSpent");

        // Each TimeSpent total becomes a section's seconds and its temp part the seconds still to
        // upload. Sections with no time at all get no row.
        for (String[] section : SECTIONS) {
            database.execSQL("INSERT INTO TrackedTimeSection (date, section, seconds, pendingSeconds) SELECT date, '"
                    + section[0] + "', totalTime" + section[1] + ", tempTime" + section[1]
                    + " FROM TimeSpent WHERE totalTime" + section[1] + " > 0 OR tempTime" + section[1] + " > 0");
        }

        database.execSQL("DROP TABLE TimeSpent");
    }
}
