package com.quabevel.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;

/**
 * Creates and opens the app's local database. The tables are the ones DatabaseCommunication reads
 * and writes directly: vehicle, SMS and Recordings. The contacts and zonechannel tables are created
 * by DatabaseCommunication itself when it first fails to read them.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "radiopad.db";
	private static final int DB_VERSION = 1;

	private final Context context;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * Creates the database file and its tables if they do not exist yet. An existing database is
	 * left as it is.
	 */
	public void createDataBase() throws IOException {
		SQLiteDatabase db = null;
		try {
			// getWritableDatabase runs onCreate the first time the file is made.
			db = getWritableDatabase();
			createTables(db);
		} catch (SQLException e) {
			throw new IOException("Unable to create database " + DB_NAME + ": " + e.getMessage());
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Opens the database file made by createDataBase. Throws android.database.SQLException when it
	 * cannot be opened.
	 */
	public SQLiteDatabase openDataBase(boolean readOnly) throws SQLException {
		String path = context.getDatabasePath(DB_NAME).getPath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,
				readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
		Log.d("DataBaseHelper", "Opened " + path + (readOnly ? " read-only" : " read-write"));
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTables(db);
	}

	/**
	 * vehicle is read with SELECT * and by column position, so its column order matters:
	 * _id, lp, name, driver_id, time_route, GPS_reporting_interval, is_stolen.
	 */
	private void createTables(SQLiteDatabase db) {
		db.execSQL("create table if not exists vehicle ("
				+ "_id integer primary key autoincrement,"
				+ "lp INTEGER,"
				+ "name text,"
				+ "driver_id INTEGER,"
				+ "time_route INTEGER,"
				+ "GPS_reporting_interval INTEGER,"
				+ "is_stolen INTEGER"
				+ ")");
		db.execSQL("create table if not exists SMS ("
				+ "_id integer primary key autoincrement,"
				+ "timeGMT INTEGER,"
				+ "imei_sour INTEGER,"
				+ "imei_dest INTEGER,"
				+ "mess text,"
				+ "status INTEGER"
				+ ")");
		db.execSQL("create table if not exists Recordings ("
				+ "_id integer primary key autoincrement,"
				+ "id_sour INTEGER,"
				+ "id_dest INTEGER,"
				+ "date INTEGER,"
				+ "duration INTEGER,"
				+ "filename text,"
				+ "type INTEGER"
				+ ")");
	}
}
