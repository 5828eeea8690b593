/*
 * Opens magazine.db at schema version 1 and creates the downloaded-magazines table from the data
 * source's CREATE_TABLE statement the first time the database is made. On any version upgrade it
 * drops that table and builds it again, so all stored rows are lost.
 */
package com.torsanix.hysteriamagazine.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "magazine.db";
	private static final int DATABASE_VERSION = 1;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DownloadedMagazineDataSource.CREATE_TABLE);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL("DROP TABLE IF EXISTS " + DownloadedMagazineDataSource.table_name);
		onCreate(db);
	}
}
