/*
 * Room migration that adds nullable TEXT badge columns to six tables: NotificationItem, Post,
 * UserLessons, Code, FeedItem and CollectionItems. Room calls migrate for the version step given
 * to the constructor, and rows that already exist read NULL in every new column.
 */
package com.ralritec.core.room.migrations;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class AddBadgeColumns extends Migration {
    /**
     * The version pair decides when Room uses this step; for example, new AddBadgeColumns(7, 8) is
     * used when the upgrade path crosses from 7 to 8.
     */
    public AddBadgeColumns(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        // SQLite accepts ADD without the COLUMN keyword, so these eleven statements act like the
        // ADD COLUMN ones below; any of them throws if its column already exists.
        database.execSQL("ALTER TABLE NotificationItem ADD lessonComment_badge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD userLessonComment_badge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD userLesson_badge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD userLesson_next_badge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD post_postBadge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD code_codeBadge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD contest_player_badge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD contest_opponent_badge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD action_badge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD codeComment_badge TEXT");
        database.execSQL("ALTER TABLE NotificationItem ADD user_badge TEXT");

        database.execSQL("ALTER TABLE Post  ADD COLUMN postBadge TEXT");

        database.execSQL("ALTER TABLE UserLessons  ADD COLUMN badge TEXT");
        database.execSQL("ALTER TABLE UserLessons  ADD COLUMN next_badge TEXT");

        database.execSQL("ALTER TABLE Code  ADD COLUMN codeBadge TEXT");

        // FeedItem uses its own names, postBadge and codeBadge, where NotificationItem uses
        // post_postBadge and code_codeBadge, so each table has to match its own entity.
        database.execSQL("ALTER TABLE FeedItem  ADD COLUMN user_badge TEXT");
        database.execSQL("ALTER TABLE FeedItem  ADD COLUMN comment_badge TEXT");
        database.execSQL("ALTER TABLE FeedItem  ADD COLUMN userLesson_badge TEXT");
        database.execSQL("ALTER TABLE FeedItem  ADD COLUMN userLesson_next_badge TEXT");
        database.execSQL("ALTER TABLE FeedItem  ADD COLUMN postBadge TEXT");
        database.execSQL("ALTER TABLE FeedItem  ADD COLUMN codeBadge TEXT");
        database.execSQL("ALTER TABLE FeedItem  ADD COLUMN contest_player_badge TEXT");
        database.execSQL("ALTER TABLE FeedItem  ADD COLUMN contest_opponent_badge TEXT");

        database.execSQL("ALTER TABLE CollectionItems  ADD COLUMN badge TEXT");
    }
}
