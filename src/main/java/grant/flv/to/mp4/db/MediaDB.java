/*
 * Wraps a SQLite database holding a media table of auto-numbered file paths and a settings table
 * of three integer columns. A nested SQLiteOpenHelper creates both tables on first open. When the
 * version changes, it drops both tables and creates them again. Each public method opens the
 * database itself, reads through raw SELECT queries or writes through ContentValues, and maps rows
 * to Media objects by fixed column index.
 */
package grant.flv.to.mp4.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import grant.flv.to.mp4.model.Media;

import java.util.ArrayList;

public class MediaDB
{
//APP DATABASE FUNCTIONS

	//DATABASE CONSTANTS
	public static final String DB_ID = "recordings.db"; //database identifier
	/**
	 * Raising this value makes DBHelper.onUpgrade run on the next open, which deletes every stored
	 * row.
	 */
	public static final int DB_VERSION = 1; //database version

	//MEDIA TABLE CONSTANTS
	public static final String MEDIA_TABLE = "media";
	public static final String MEDIA_ID = "media_id";
	public static final String MEDIA_FILE_PATH = "media_file_path";
	/**
	 * Index into rows from SELECT *, valid only while CREATE_MEDIA_TABLE keeps the column order id
	 * then path.
	 */
	public static final int MEDIA_ID_COL = 0;
	public static final int MEDIA_FILE_PATH_COL = 1;

	//SETTINGS TABLE CONSTANTS
	public static final String SETTING_TABLE = "settings";
	public static final String AUTO_RECORD = "auto_record";
	public static final String FORMAT = "format";
	public static final String BITRATE = "bitrate";
	/**
	 * Positions follow the column order in CREATE_SETTING_TABLE.
	 */
	public static final int AUTO_RECORD_COL = 0;
	public static final int FORMAT_COL = 1;
	public static final int BITRATE_COL = 2;

	//CREATE AND DROP TABLE STATEMENTS
	public static final String CREATE_SETTING_TABLE =
			"CREATE TABLE " + SETTING_TABLE + " (" +
			AUTO_RECORD + " INTEGER," +
			FORMAT + " INTEGER," +
			BITRATE + " INTEGER);";

	/**
	 * AUTOINCREMENT stops SQLite from reusing media_id values of deleted rows.
	 */
	public static final String CREATE_MEDIA_TABLE =
			"CREATE TABLE " + MEDIA_TABLE + " (" +
			MEDIA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			MEDIA_FILE_PATH + " TEXT);";

	public static final String DROP_SETTING_TABLE =
			"DROP TABLE IF EXISTS " + SETTING_TABLE;

	public static final String DROP_MEDIA_TABLE =
			"DROP TABLE IF EXISTS " + MEDIA_TABLE;

	//SELECT QUERY
	public static final String QUERY_MEDIA_TABLE =
			"SELECT * FROM " + MEDIA_TABLE;

	public static final String QUERY_SETTING_TABLE =
			"SELECT * FROM " + SETTING_TABLE;

	/**
	 * Reassigned by each open call and shared by the open, query and close steps of one method, so
	 * those steps assume no other call reopens it in between.
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;

	public MediaDB(Context context)
	{
		dbHelper = new DBHelper(context, DB_ID, null, DB_VERSION);
	}

	private void openReadableDB()
	{
		// The helper creates or upgrades the database file on the first open if needed.
		db = dbHelper.getReadableDatabase();
	}

	private void openWriteableDB()
	{
		db = dbHelper.getWritableDatabase();
	}

	private void closeDB()
	{
		if (db != null)
		{
			db.close();
		}
	}

	//DATABASE HELPERS

	public ArrayList<Media> getMedias()
	{
		// One Media is built per row of the media table; an empty table gives an empty list.
		ArrayList<Media> medias = new ArrayList<>();
		Media media;
		openReadableDB();

		Cursor cursor = db.rawQuery(QUERY_MEDIA_TABLE, null);

		while (cursor.moveToNext())
		{
			media = new Media();
			media.MEDIA_ID = cursor.getInt(MEDIA_ID_COL);
			media.MEDIA_FILE_PATH = cursor.getString(MEDIA_FILE_PATH_COL);

			medias.add(media);
		}

		if (cursor != null)
		{
			cursor.close();
		}
		closeDB();

		return medias;
	}

	public Media getMedia(String media_file_path)
	{
		Media media = new Media();
		openReadableDB();

		// the path is bound as an argument; a null path matches nothing
		String query = QUERY_MEDIA_TABLE + " WHERE media_file_path=" + (media_file_path == null ? "NULL" : "?");
		String[] args = media_file_path == null ? null : new String[]{media_file_path};

		Cursor cursor = db.rawQuery(query, args);

		// Each matching row overwrites the same object, so with duplicate paths the last row read
		// wins, and with no match the fields stay as new Media() left them.
		while (cursor.moveToNext())
		{
			media.MEDIA_ID = cursor.getInt(MEDIA_ID_COL);
			media.MEDIA_FILE_PATH = cursor.getString(MEDIA_FILE_PATH_COL);
		}

		if (cursor != null)
		{
			cursor.close();
		}
		closeDB();

		return media;
	}

	public long updateMedia(Media media)
	{
		//setup the record to be updated
		ContentValues values = new ContentValues();
		values.put(MEDIA_FILE_PATH, media.MEDIA_FILE_PATH);

		Log.d("db", "updating");
		//open db
		openWriteableDB();

		// Rewrites only the path of the row whose id equals media.MEDIA_ID and returns the number
		// of rows changed, 0 when no such id exists.
		long rowCount = db.update(MEDIA_TABLE, values, MEDIA_ID + " = ?",
				new String[]
						{String.valueOf(media.MEDIA_ID)});

		closeDB();
		return rowCount;
	}

	public long insertMedia(Media media)
	{
		//setup the object to be inserted
		ContentValues values = new ContentValues();
		values.put(MEDIA_FILE_PATH, media.MEDIA_FILE_PATH);

		//open db
		openWriteableDB();
		// SQLiteDatabase.insert returns the new media_id, or -1 if the insert fails; the id is not
		// written back into media.
		long rowId = db.insert(MEDIA_TABLE, null, values);
		closeDB();

		return rowId;
	}

	public int deleteMedia(Media media)
	{
		openWriteableDB();

		// Removes the row with media.MEDIA_ID and returns how many rows went, 0 or 1 since the id
		// is the primary key.
		int rowCount = db.delete(
				MEDIA_TABLE,
				MEDIA_ID + " = ?",
				new String[]
						{String.valueOf(media.MEDIA_ID)});

		return rowCount;
	}

	public int deleteMediaByName(String media_file_path)
	{
		openWriteableDB();

		// Matches on the stored path, so every row holding exactly that path is removed and
		// counted.
		int rowCount = db.delete(
				MEDIA_TABLE,
				MEDIA_FILE_PATH + " = ?",
				new String[]
						{media_file_path});

		return rowCount;
	}

	private static class DBHelper extends SQLiteOpenHelper
	{
		public DBHelper(Context context, String name,
						SQLiteDatabase.CursorFactory factory, int version)
		{
			// A null factory gives SQLite's default cursors; name and version come from DB_ID and
			// DB_VERSION.
			super(context, name, factory, version);
		}

		/**
		 * Runs only when the database file does not exist yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			//create the tables
			db.execSQL(CREATE_MEDIA_TABLE);
			db.execSQL(CREATE_SETTING_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d("App DB",
					"Upgrading db from version " + oldVersion + " to "
							+ newVersion);
			Log.d("App DB", "Deleting all data!");
			// Dropping first is needed because the CREATE TABLE statements lack IF NOT EXISTS and
			// would fail on existing tables.
			db.execSQL(DROP_MEDIA_TABLE);
			db.execSQL(DROP_SETTING_TABLE);
			onCreate(db);
		}
	}
}
