/*
 * Room migration that creates the Conversation and Message tables and adds a nullable messageId
 * TEXT column to NotificationItem. Either CREATE TABLE throws if that table already exists.
 */
package com.ralritec.core.room.migrations;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class CreateConversationAndMessageTables extends Migration {
    public CreateConversationAndMessageTables(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        // Conversation repeats the Message column names from localId to isInternal, all nullable
        // here. Message marks userId, type, status and isInternal NOT NULL, and Room compares this
        // nullability with the entities.
        database.execSQL("CREATE TABLE Conversation (id TEXT NOT NULL,groupId TEXT,name TEXT,creationDate INTEGER,lastActionDate INTEGER,isBlocked INTEGER NOT NULL,participants TEXT,localId TEXT,realId TEXT,conversationId TEXT,userId INTEGER,date INTEGER,text TEXT,type INTEGER,status INTEGER ,isInternal INTEGER,participantStatus INTEGER NOT NULL,PRIMARY KEY (id))");
        database.execSQL("CREATE TABLE Message (localId TEXT NOT NULL,realId TEXT,conversationId TEXT,userId INTEGER NOT NULL,date INTEGER,text TEXT,type INTEGER NOT NULL,status INTEGER NOT NULL,isInternal INTEGER NOT NULL,PRIMARY KEY (localId))");

        database.execSQL("ALTER TABLE NotificationItem ADD COLUMN messageId TEXT");
    }
}
