/*
 * Room migration that adds a nullable INTEGER hasAdditionalLessons column to FeedItem and
 * course_hasAdditionalLessons to NotificationItem, so existing rows read NULL there.
 */
package com.ralritec.core.room.migrations;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class AddHasAdditionalLessonsColumn extends Migration {
    public AddHasAdditionalLessonsColumn(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN hasAdditionalLessons INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN course_hasAdditionalLessons INTEGER");
    }
}
