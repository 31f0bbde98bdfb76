/*
 * Room migration that adds nullable userPost_ columns to both FeedItem and NotificationItem, and
 * userPostComment_ columns to NotificationItem alone. The migrate method issues one ALTER TABLE
 * per column, since SQLite adds one column per statement. No data is copied, so old rows read NULL
 * in all of these columns. After the upgrade Room checks the schema against its entities, so every
 * name and type here must match them or Room rejects the migration.
 */
package com.ralritec.core.room.migrations;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class AddUserPostColumns extends Migration {
    /**
     * The caller chooses the version pair, and Room runs migrate only when its upgrade path
     * includes that step.
     */
    public AddUserPostColumns(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    /**
     * Every statement must succeed. An exception from any of them, such as a duplicate column
     * name, propagates out of migrate and stops the upgrade.
     */
    @Override
    public void migrate(SupportSQLiteDatabase database) {
        // The same eleven columns, with the same names and types, are added here to FeedItem and
        // below to NotificationItem, so both tables hold userPost data in the same column layout.
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_id INTEGER");
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_userId INTEGER");
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_message TEXT");
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_imageUrl TEXT");
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_date INTEGER");
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_userName TEXT");
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_avatarUrl TEXT");
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_badge TEXT");
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_votes INTEGER");
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_vote INTEGER");
        database.execSQL("ALTER TABLE FeedItem ADD COLUMN userPost_comments INTEGER");

        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_id INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_userId INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_message TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_imageUrl TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_date INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_userName TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_avatarUrl TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_badge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_votes INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_vote INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPost_comments INTEGER");

        // These twenty-two userPostComment_ columns go only to NotificationItem. Text fields are
        // TEXT and the rest are INTEGER. None declares NOT NULL, which SQLite refuses on ADD
        // COLUMN without a default value.
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_votes INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_vote INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_id INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_parentId INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_userId INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_message TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_editMessage TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_userName TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_avatarUrl TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_badge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_validationError TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_xp INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_level INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_index INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_accessLevel INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_date INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_inEditMode INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_replyMode INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_type INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_forceDown INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_replies INTEGER");
        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN userPostComment_quizId INTEGER");
    }
}
