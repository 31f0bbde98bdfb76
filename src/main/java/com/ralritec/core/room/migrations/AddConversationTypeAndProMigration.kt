package com.ralritec.core.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class AddConversationTypeAndProMigration(startVersion: Int, endVersion: Int) : Migration(startVersion, endVersion) {
    /**
     * NOT NULL columns need a DEFAULT so existing rows get a value. The userLesson_isPro columns
     * are nullable, so old rows keep NULL.
     */
    override fun migrate(db: SupportSQLiteDatabase) {
        // Add conversationType column to Conversation table
        db.execSQL("ALTER TABLE Conversation ADD COLUMN conversationType INTEGER NOT NULL DEFAULT 0")

        // Add isPro column to userLesson group in NotificationItem
        db.execSQL("ALTER TABLE NotificationItem ADD userLesson_isPro INTEGER")

        // Add isPro column to userLesson group in FeedItem
        db.execSQL("ALTER TABLE FeedItem ADD userLesson_isPro INTEGER")

        // Add isPro column to UserLessons table
        db.execSQL("ALTER TABLE UserLessons ADD COLUMN isPro INTEGER NOT NULL DEFAULT 0")
    }
}
