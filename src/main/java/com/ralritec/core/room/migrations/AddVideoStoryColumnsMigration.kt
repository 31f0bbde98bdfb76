/*
 * Migration that adds four video-story columns to the userPost column group of both FeedItem and
 * NotificationItem. The URL and id columns are nullable TEXT, so existing rows get NULL. isSeen
 * starts at 0.
 */
package com.ralritec.core.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class AddVideoStoryColumnsMigration(startVersion: Int, endVersion: Int) : Migration(startVersion, endVersion) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // FeedItem: add video story fields to UserPost group
        db.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_videoStoryScreenUrl TEXT")
        db.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_videoStoryCameraUrl TEXT")
        db.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_videoStoryId TEXT")
        db.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_isSeen INTEGER DEFAULT 0")

        // NotificationItem: add video story fields to UserPost group
        db.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_videoStoryScreenUrl TEXT")
        db.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_videoStoryCameraUrl TEXT")
        db.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_videoStoryId TEXT")
        db.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_isSeen INTEGER DEFAULT 0")
    }
}
