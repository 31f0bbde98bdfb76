/*
 * Adds view-count columns to the FeedItem, NotificationItem, Code and Post tables, which must
 * already exist when it runs.
 */
package com.ralritec.core.room.migrations;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class ViewCountMigration extends Migration {
    public ViewCountMigration(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase db) {
        // These columns are nullable with no default, so existing rows read null here.
        db.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_viewCount INTEGER");
        db.execSQL("ALTER TABLE FeedItem ADD COLUMN codeViewCount INTEGER");
        db.execSQL("ALTER TABLE FeedItem ADD COLUMN postViewCount INTEGER");

        db.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_viewCount INTEGER");
        db.execSQL("ALTER TABLE NotificationItem ADD COLUMN code_codeViewCount INTEGER");
        db.execSQL("ALTER TABLE NotificationItem ADD COLUMN post_postViewCount INTEGER");

        //Modified tables
        db.execSQL("ALTER TABLE Code ADD COLUMN codeViewCount INTEGER DEFAULT 0 NOT NULL");
        // SQLite refuses ADD COLUMN NOT NULL without a non-null default, so existing Code and Post
        // rows get 0.
        db.execSQL("ALTER TABLE Post ADD COLUMN postViewCount INTEGER DEFAULT 0 NOT NULL");
    }
}
