/*
 * Creates the AppUsageAction table for whichever version step the constructor is given, adding a
 * table without moving data.
 */
package com.ralritec.core.room.migrations;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class AppUsageActionMigration extends Migration {
    public AppUsageActionMigration(int startVersion, int endVersion) {
        super(startVersion, endVersion);
    }

    @Override
    public void migrate(SupportSQLiteDatabase db) {
        // The composite key holds one row per action and identifier pair; a repeated pair
        // conflicts.
        String query = "CREATE TABLE AppUsageAction ([action] TEXT NOT NULL," +
                "[identifier] TEXT NOT NULL," +
                "[avgActionMillis] INTEGER NOT NULL," +
                "[count] INTEGER NOT NULL," +
                "[score] REAL NOT NULL," +
                "PRIMARY KEY ([action], [identifier]))";
        db.execSQL(query);
    }
}
