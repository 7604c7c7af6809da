/*
 * Keeps string-keyed values in a two-column SQLite table, one row per key, so they outlast the
 * process. Callers must call open before any other method, since it creates the helper and the
 * writable handle that store, the load methods and the deletes all use; close later releases them
 * through the helper. store turns a Java value into a column value in marshalValue and overwrites
 * any row with the same key. The load methods take the wanted Class and turn the column back
 * through unmarshalValue, so the caller picks the type a value is read back as.
 */
package com.welvavia.feedly;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavia.feedly.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedStorage {

	private static final Logger sLog = Logger.getLogger("shared.storage");

	public static final String DATABASE_NAME = "shared_storage";

	public static final String DATABASE_TABLE = "shared_storage";

	public static final String KEY_SUBSCRIPTIONS = "subscriptions";

	private static final String COL_KEY = "key";
	private static final String COL_VALUE = "value";

	private static final String[] COLS = { COL_KEY, COL_VALUE };
	private static final String[] COLS_KEY = { COL_KEY };
	private static final String[] COLS_VALUE = { COL_VALUE };

	private static final int DATABASE_VERSION = 1;

	/**
	 * The key column is the primary key, which is what lets store use replace as an
	 * insert-or-overwrite.
	 */
	private static final String DATABASE_CREATE = String.format("create table %s(%s text primary key, %s text);",
			DATABASE_TABLE, COL_KEY, COL_VALUE);

	private final Context fCtx;

	private DatabaseHelper fDbHelper;
	private SQLiteDatabase fDb;

	public SharedStorage(Context ctx) {
		this.fCtx = ctx;
	}

	public void open() throws SQLException {
		fDbHelper = new DatabaseHelper(fCtx);
		// getWritableDatabase creates the file and runs DatabaseHelper.onCreate on first use, or
		// onUpgrade when DATABASE_VERSION is higher than the stored version.
		fDb = fDbHelper.getWritableDatabase();
		sLog.i("db created at " + fDb.getPath());
	}

	public void close() {
		fDbHelper.close();
	}

	public void store(String key, Object value) {
		ContentValues cv = new ContentValues();
		cv.put(COL_KEY, key);

		marshalValue(cv, COL_VALUE, value);
		// replace removes a row with the same key before inserting, so storing "a" twice keeps
		// only the last value.
		fDb.replace(DATABASE_TABLE, null, cv);
	}

	/**
	 * Picks the ContentValues put overload from the value's runtime type: JSON objects and arrays
	 * go in as their text, a Boolean as 1 or 0, a Date as its epoch milliseconds. Any other
	 * non-null type throws before anything is logged.
	 */
	private void marshalValue(ContentValues cv, String column, Object value) {
		String type;
		if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String) {
			cv.put(column, value.toString());
			type = "string";
		} else if (value instanceof Integer) {
			cv.put(column, (Integer) value);
			type = "int";
		} else if (value instanceof Double) {
			cv.put(column, (Double) value);
			type = "double";
		} else if (value instanceof Boolean) {
			cv.put(column, (Boolean) value ? (short) 1 : (short) 0);
			type = "short";
		} else if (value instanceof Date) {
			cv.put(column, ((Date) value).getTime()); // value is a long
			type = "long";
		} else if (value == null) {
			// no value is put, the column stays null
			type = "[null]";
		} else {
			throw new IllegalArgumentException("unsupported type " + value.getClass().getSimpleName());
		}
		sLog.i(String.format("[%s] stored type %s -> %s", column,
				value == null ? "null" : value.getClass().getSimpleName(), type));
	}

	/**
	 * Reverses marshalValue for the requested class: true stored as 1 comes back from
	 * getShort(...) == 1 as true, and a Date is rebuilt from its stored milliseconds. JSON types
	 * are parsed inside the try because their constructors throw the checked JSONException,
	 * rethrown as IllegalStateException with the bad text; a class with no branch throws
	 * IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	private <T> T unmarshalValue(Cursor c, int columnIndex, Class<T> type) {
		try {
			if (type.equals(JSONArray.class)) {
				return (T) new JSONArray(c.getString(columnIndex));
			} else if (type.equals(JSONObject.class)) {
				return (T) new JSONObject(c.getString(columnIndex));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("error converting " + c.getString(columnIndex) + " to "
					+ type.getSimpleName());
		}

		if (type.equals(String.class)) {
			return (T) c.getString(columnIndex);
		} else if (type.equals(Boolean.class)) {
			return (T) (new Boolean(c.getShort(columnIndex) == 1));
		} else if (type.equals(Integer.class)) {
			return (T) (new Integer(c.getInt(columnIndex)));
		} else if (type.equals(Double.class)) {
			return (T) (new Double(c.getDouble(columnIndex)));
		} else if (type.equals(Date.class)) {
			return (T) new Date(c.getLong(columnIndex));
		} else {
			throw new IllegalArgumentException("unsupported conversion : " + type.getName());
		}
	}

	/**
	 * Returns null when no row has the key; since key is the primary key, at most one row matches.
	 * The cursor is closed in finally on every path, including when unmarshalValue throws.
	 */
	public <T> T load(String key, Class<T> clazz) {
		Cursor cursor = fDb.query(DATABASE_TABLE, COLS_VALUE, COL_KEY + " = ?", new String[] { key }, null, null, null);

		try {
			if (cursor.moveToNext()) {
				return unmarshalValue(cursor, 0, clazz);
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Only keys that have rows end up in the map, so a missing key is absent rather than mapped to
	 * null.
	 */
	public <T> Map<String, T> loadMultiple(Class<T> clazz, String... keys) {
		// "select key, value from shared_storage where key in (?, ?, ?)", new String[] {valList}

		StringBuilder keysBuilder = new StringBuilder(COL_KEY).append(" in (?");
		// The builder starts with one placeholder and this adds keys.length - 1 more: for three
		// keys it runs for i = 2 and 1, giving key in (?, ?, ?), one per selection argument.
		for (int i = keys.length - 1; i > 0; --i) {
			keysBuilder.append(", ?");
		}
		keysBuilder.append(")");
		Cursor cursor = fDb.query(DATABASE_TABLE, COLS, keysBuilder.toString(), keys, null, null, null);

		Map<String, T> values = new HashMap<String, T>();
		try {
			while (cursor.moveToNext()) {
				values.put(cursor.getString(0), unmarshalValue(cursor, 1, clazz));
			}
		} finally {
			cursor.close();
		}
		return values;
	}

	/**
	 * Reads every row as raw text with getString and skips unmarshalValue, so JSON comes back
	 * unparsed.
	 */
	public Map<String, String> loadAll() {
		Map<String, String> map = new HashMap<String, String>();
		Cursor cursor = fDb.query(DATABASE_TABLE, COLS, null, null, null, null, COL_KEY);

		try {
			while (cursor.moveToNext()) {
				map.put(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		return map;
	}

	/**
	 * True only if a row with that key existed and was removed.
	 */
	public boolean delete(String key) {
		int deleted = fDb.delete(DATABASE_TABLE, COL_KEY + " = ?", new String[] { key });
		return deleted > 0;
	}

	/**
	 * A null where clause deletes every row; the number removed is returned.
	 */
	public int deleteAll() {
		return fDb.delete(DATABASE_TABLE, null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			sLog.w("Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}
}
