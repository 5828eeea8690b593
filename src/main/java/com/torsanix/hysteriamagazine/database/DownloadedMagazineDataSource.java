/*
 * Keeps per-owner records of magazines in one SQLite table, matched by owner token plus magazine
 * id, with the download state stored as a DownloadState ordinal and a purchased flag. open() must
 * be called before any other method, since each one uses the database field it sets, and close()
 * releases it. Most token-based methods store or match User.KEY_FREE when the token is empty, so
 * anonymous records share that owner value. insertRecord updates an existing owner and magazine
 * row rather than adding a second one. needToDownload and deleteRecord together make sure a row
 * whose file is gone gets downloaded again.
 */
package com.torsanix.hysteriamagazine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.entity.User;
import com.torsanix.hysteriamagazine.utils.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadedMagazineDataSource {

	// Database fields
	private SQLiteDatabase database;
	private DbHelper dbHelper;

	public static String table_name = "DownloadedMagazines";
	public static String col_id = "id";
	public static String col_magId = "magazineId";
	public static String col_owner_token = "owner_id";
	public static String col_title = "title";
	public static String col_thum_image_path = "thumb_image_path";
	public static String col_magPath = "magazinePath";
	public static String col_short_desc = "short_desc";
	public static String col_download_state = "download_state";
	public static String col_purchased_state = "purchased_state";

	/**
	 * insertRecord never sets purchased_state, so new rows take the default '1'.
	 * deletePurchasedRecord sets it to '0'.
	 */
	public static String CREATE_TABLE = "create table " + table_name + "(" + col_id + " integer primary key autoincrement, " + col_magId + " text, " + col_owner_token + " text, " + col_title + " text, " + col_thum_image_path + " text, " + col_magPath + " text, " + col_short_desc + " text, " + col_download_state + " integer, "
			+ col_purchased_state + " TEXT default '1');";

	// purchased_state: 1 means the magazine is in the purchased list

	public DownloadedMagazineDataSource(Context context) {
		dbHelper = new DbHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		database.close();
	}

	public long insertRecord(Magazine magazine) {
		ContentValues values = new ContentValues();
		values.put(col_short_desc, magazine.getShort_description());
		values.put(col_magId, magazine.getId());
		values.put(col_magPath, magazine.getMagazinePath());
		values.put(col_thum_image_path, magazine.getThumbUrl());
		values.put(col_title, magazine.getTitle());
		values.put(col_owner_token, magazine.getOwnerToken());
		// Stored as the enum's ordinal, so reordering the DownloadState constants changes what
		// saved rows mean; DownloadState.mapState turns the number back into a state.
		values.put(col_download_state, magazine.getDownloadState().ordinal());
		long id;
		// For an existing owner and magazine pair the row is updated, and the returned value is
		// the number of rows changed, not a row id. A new row returns its insert id, or -1 if the
		// insert fails.
		if (isMagazineExist(magazine.getOwnerToken(), magazine.getId())) {
			id = database.update(table_name, values, col_owner_token + " = ? AND " + col_magId + " = ? ", new String[] { magazine.getOwnerToken(), magazine.getId() });
		} else {
			id = database.insert(table_name, null, values);

		}
		return id;

	}

	public List<Magazine> getPurchasedMagaZine(String token) {
		Cursor cursor = null;

		// With no token, only free-owner rows are returned. With a token, rows owned by the free
		// owner or by that token are returned. In both cases purchased_state must be '1', and rows
		// are ordered by id.
		if (TextUtils.isEmpty(token)) {

			cursor = database.query(table_name, null, col_owner_token + " = ? AND " + col_purchased_state + " = ? ", new String[] { User.KEY_FREE,String.valueOf(1) }, null, null, col_id);
		} else {
			cursor = database.query(table_name, null, "(" + col_owner_token + " = ? OR " + col_owner_token + " = ?) AND " + col_purchased_state + " = ? ", new String[] { User.KEY_FREE, token, String.valueOf(1) }, null, null, col_id);

		}
		// When no row matches, this returns null rather than an empty list, so callers must check
		// for null.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int ind_magId = cursor.getColumnIndex(col_magId);
			int ind_short_desc = cursor.getColumnIndex(col_short_desc);
			int ind_mag_path = cursor.getColumnIndex(col_magPath);
			int ind_owner_id = cursor.getColumnIndex(col_owner_token);
			int ind_thum_path = cursor.getColumnIndex(col_thum_image_path);
			int ind_title = cursor.getColumnIndex(col_title);
			int ind_download_state = cursor.getColumnIndex(col_download_state);
			List<Magazine> list = new ArrayList<Magazine>();
			for (int x = 0; x < cursor.getCount(); x++) {
				cursor.moveToPosition(x);
				Magazine magazine = new Magazine();
				magazine.setId(cursor.getString(ind_magId));
				magazine.setShort_description(cursor.getString(ind_short_desc));
				magazine.setMagazinePath(cursor.getString(ind_mag_path));
				magazine.setOwnerToken(cursor.getString(ind_owner_id));
				magazine.setThumbImagePath(cursor.getString(ind_thum_path));
				magazine.setTitle(cursor.getString(ind_title));
				magazine.setDownloadState(DownloadState.mapState(cursor.getInt(ind_download_state)));

				list.add(magazine);

			}
			cursor.close();
			return list;

		}
		if (cursor != null) {
			cursor.close();
		}
		return null;
	}

	/**
	 * Matches on magazine id alone, so the rows of every owner of that magazine are changed.
	 */
	public int updateMagazineDownloadState(String id, int state) {
		ContentValues values = new ContentValues();
		values.put(DownloadedMagazineDataSource.col_download_state, state);
		return database.update(DownloadedMagazineDataSource.table_name, values, DownloadedMagazineDataSource.col_magId + " = ?", new String[] { id });
	}

	/**
	 * Also marks the rows UNZIPPED. It matches on id alone, like updateMagazineDownloadState.
	 */
	public int updateMagazinePath(String id, String path, String thumbPath) {
		ContentValues values = new ContentValues();
		values.put(DownloadedMagazineDataSource.col_download_state, DownloadState.UNZIPPED.ordinal());
		values.put(DownloadedMagazineDataSource.col_magPath, path);
		values.put(DownloadedMagazineDataSource.col_thum_image_path, thumbPath);
		return database.update(DownloadedMagazineDataSource.table_name, values, DownloadedMagazineDataSource.col_magId + " = ?", new String[] { id });
	}

	public boolean needToDownload(String token, String magid) {

		boolean flag = false;
		if (TextUtils.isEmpty(token)) {
			token = User.KEY_FREE;
		}
		Cursor cursor = database.query(table_name, null, col_owner_token + " = ? AND " + col_magId + " = ? ", new String[] { token, magid }, null, null, col_id);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int ind_download_state = cursor.getColumnIndex(col_download_state);
			int ind_mag_path = cursor.getColumnIndex(col_magPath);
			String mag_path = cursor.getString(ind_mag_path);
			File file = null;
			if (!TextUtils.isEmpty(mag_path)) {
				file = new File(mag_path);
			}

			DownloadState state = DownloadState.mapState(cursor.getInt(ind_download_state));
			cursor.close();
			// A row in NOTDOWNLOADED or FAIL state gives true. A row in another state whose path
			// points to a missing file is deleted and gives true, so it will be fetched again. An
			// empty path skips the file check and gives false. No row at all gives true.
			if (state.ordinal() == DownloadState.NOTDOWNLOADED.ordinal() || state.ordinal() == DownloadState.FAIL.ordinal()) {
				flag = true;

			} else if (file != null && !file.exists()) {
				deleteRecord(token, magid);
				flag = true;

			} else {

				flag = false;

			}

		} else {

			cursor.close();
			flag = true;
		}
		return flag;

	}

	public boolean isMagazineExist(String token, String magId) {

		boolean flag = false;
		if (TextUtils.isEmpty(token)) {
			token = User.KEY_FREE;
		}
		Cursor cursor = database.query(table_name, null, col_owner_token + " = ? AND " + col_magId + " = ? ", new String[] { token, magId }, null, null, col_id);
		if (cursor != null && cursor.getCount() > 0) {
			flag = true;
			cursor.moveToFirst();
			// The state is only logged; the result depends only on whether a matching row exists.
			String state = cursor.getString(cursor.getColumnIndex(col_download_state));
			Log.e("state", ">" + state);

		}
		cursor.close();
		return flag;

	}

	public boolean isInDownloadQueue(String token, String magId) {
		boolean flag = false;
		if (TextUtils.isEmpty(token)) {
			token = User.KEY_FREE;
		}
		Cursor cursor = database.query(table_name, null, col_owner_token + " = ? AND " + col_magId + " = ? ", new String[] { token, magId }, null, null, col_id);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int ind_download_state = cursor.getColumnIndex(col_download_state);
			DownloadState mapState = DownloadState.mapState(cursor.getInt(ind_download_state));
			// Only the in-progress states count as queued: NOTDOWNLOADED, FAIL and UNZIPPED give
			// false, any other state gives true, and a missing row gives false.
			if (mapState.ordinal() == DownloadState.NOTDOWNLOADED.ordinal() || mapState.ordinal() == DownloadState.FAIL.ordinal() || mapState.ordinal() == DownloadState.UNZIPPED.ordinal()) {
				flag = false;

			} else {

				flag = true;

			}

		}
		cursor.close();
		return flag;

	}

	/**
	 * Returns null when no row matches or when the stored path is null.
	 */
	public String getMagPath(String token, String magId) {
		String mag_path = null;
		if (TextUtils.isEmpty(token)) {
			token = User.KEY_FREE;
		}
		Cursor cursor = database.query(table_name, null, col_owner_token + " = ? AND " + col_magId + " = ? ", new String[] { token, magId }, null, null, col_id);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			mag_path = cursor.getString(cursor.getColumnIndex(col_magPath));
		}
		cursor.close();
		return mag_path;

	}

	/**
	 * Removes the row completely. deletePurchasedRecord instead keeps the row and only hides it
	 * from getPurchasedMagaZine.
	 */
	public void deleteRecord(String token, String magId) {
		if (TextUtils.isEmpty(token)) {
			token = User.KEY_FREE;
		}

		database.delete(table_name, col_owner_token + " = ? AND " + col_magId + " = ? ", new String[] { token, magId });

	}

	public void deletePurchasedRecord(String token, String magId) {

		if (TextUtils.isEmpty(token)) {
			token = User.KEY_FREE;
		}
		ContentValues values = new ContentValues();
		// "0" fails the purchased_state = '1' test in getPurchasedMagaZine, but the row and its
		// download data stay, so needToDownload and getMagPath still find it.
		values.put(col_purchased_state, "0");
		database.update(table_name, values, col_owner_token + " = ? AND " + col_magId + " = ? ", new String[] { token, magId });

	}
}
