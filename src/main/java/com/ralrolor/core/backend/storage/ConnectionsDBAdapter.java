/*
 * Wraps the single connections table in SQLite, turning rows into ConnectionItemSettings objects
 * and writing whole settings or single columns back by row id. open() must run before any other
 * call, since it creates the DatabaseHelper and obtains the writable database that every query and
 * update uses; close() releases it through the helper. Full reads go through addConnectionToResult
 * or getConnectionItemSettings, which parse the same column set in the same way. Full writes go
 * through updateConnection, which chooses between update and insert and fills the row from
 * generateContentValues. The description column is derived from host, port and mode by
 * generateDescription in both places that write it, never taken from the settings object.
 */
package com.ralrolor.core.backend.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralrolor.core.backend.ViewerMode;
import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.backend.connection.ImageQuality;

import java.util.ArrayList;

/**
 * Simple helper class to create/open/close database, select records. 
 */
public class ConnectionsDBAdapter {
	private static final String TABLE_NAME = "connections";
    private static final String QUERY = "SELECT _id, host, port, password, mode, name, description FROM " + TABLE_NAME + ";";
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_MODE = "mode";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_SSH_USERNAME = "ssh_username";
    public static final String KEY_SSH_FINGERPRINT = "ssh_fingerprint";
    private static final String KEY_ENCODER = "encoder";
	private static final String KEY_ALLOW_JPEG = "allow_jpeg";
	private static final String KEY_COPY_RECT = "copy_rect";
	/**
	 * The image quality id is stored in the column named bpp, which the schema defaults to 16.
	 */
	private static final String KEY_IMAGE_QUALITY = "bpp";
	private static final String KEY_ROWID = "_id";
	private static final String KEY_LAST_TOUCHED_DATE = "last_touched_date";
	public static final String KEY_SSH_HOST = "ssh_host";
	public static final String KEY_SSH_PORT = "ssh_port";
	public static final String KEY_SSH_PASSWORD = "ssh_password";
	public static final String KEY_SSH_USAGE = "ssh_usage";
	private static final String KEY_CURSOR_X = "cursor_position_x";
	private static final String KEY_CURSOR_Y = "cursor_position_y";
    private static final String KEY_RESOLUTION_WIDTH = "resolution_width";
    private static final String KEY_RESOLUTION_HEIGHT = "resolution_height";
	/**
	 * Format pattern for the nine matrix columns: String.format with 0 through 8 gives matrix_0
	 * through matrix_8.
	 */
	private static final String KEY_MATRIX_MASK = "matrix_%d";
	/**
	 * Row selection used by every per-row call, with the id passed as a bound argument built by
	 * rowIdArgs.
	 */
	private static final String WHERE_ROWID = KEY_ROWID + " = ?";


	private final Context context; 
    
    /**
     * Both are set only by open(), so every data method depends on open() having been called
     * first.
     */
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    
    public ConnectionsDBAdapter(Context ctx) 
    {
        this.context = ctx;
    }
        
    /**
     * getWritableDatabase makes the helper create the schema on first use or upgrade it when the
     * stored version is older. The adapter returns itself so open() can be chained onto the
     * constructor.
     */
    public ConnectionsDBAdapter open() throws SQLException 
    {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }
    
    public void close() 
    {
    	// Closing through the helper closes the database it handed out, so the adapter cannot run
    	// queries again until open() is called.
    	dbHelper.close();
    }

	/**
	 * Bound argument for WHERE_ROWID; a null id matches no row.
	 */
	private static String[] rowIdArgs(String id) {
		return new String[] { String.valueOf(id) };
	}

	public void removeAllRows() {
		// A null where clause deletes every row of the table.
		database.delete(TABLE_NAME, null, null);
	}

	public void removeConnection(String id) {
		database.delete(TABLE_NAME, WHERE_ROWID, rowIdArgs(id));
	}

	/**
     * Get all rows, sorted by last touched date desc
     * @return ArrayList with ConnectionItems
     */

	public ArrayList<ConnectionItemSettings> selectAllRows() {
    	ArrayList<ConnectionItemSettings> result = new ArrayList<ConnectionItemSettings>();
		// Reads every stored column. Because last_touched_date is a text column, rows are ordered
		// by comparing the stored strings, and under DESC rows with a NULL date come after the
		// dated ones.
		Cursor cursor = database.query(TABLE_NAME, new String[] { "_id", "host", "port", "password", "mode", "name", "description",
				"bpp", "encoder", "allow_jpeg", "copy_rect", "cursor_position_x", "cursor_position_y",
				"matrix_0", "matrix_1", "matrix_2", "matrix_3", "matrix_4", "matrix_5", "matrix_6",
				"matrix_7", "matrix_8", "resolution_width", "resolution_height",
				"ssh_usage", "ssh_username", "ssh_host", "ssh_port", "ssh_password", "ssh_fingerprint" },
				null, null, null, null, "last_touched_date DESC", null);
		// moveToFirst is false on an empty table, so the result is then an empty list.
		if (cursor.moveToFirst()) {
			addConnectionToResult(cursor, result);
			while (cursor.moveToNext()) {
				addConnectionToResult(cursor, result);
			}
		}
		cursor.close();
    	return result;
    }

	public void saveFingerprint(String id, String fingerPrint) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_SSH_FINGERPRINT, fingerPrint);
		// Only the fingerprint column changes; when no row has this id, nothing is updated.
		database.update(TABLE_NAME, contentValues, WHERE_ROWID, rowIdArgs(id));
	}

	public String getFingerprint(String id) {
		String result = null;
		// Host is selected too but only the fingerprint is read; the result stays null when no row
		// matches.
		SQLiteCursor cursor = (SQLiteCursor) database.query(TABLE_NAME, new String[] {
				KEY_HOST, KEY_SSH_FINGERPRINT },
				WHERE_ROWID,
				rowIdArgs(id), null, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex(KEY_SSH_FINGERPRINT));
		}
		cursor.close();
		return result;
	}

	/**
	 * Updates password in db.
	 */
	public void updatePassword(String id, String password) {
		database.update(TABLE_NAME, createContentValues(password), WHERE_ROWID, rowIdArgs(id));
	}

	/**
	 * Selects the password of the connection with the given id.
	 */
	public String getPassword(String id) {
		// Returns an empty string, not null, when no row matches.
		String result = "";
		SQLiteCursor cursor = (SQLiteCursor) database.query(TABLE_NAME, new String[] {
				KEY_HOST,
				KEY_PASSWORD },
				WHERE_ROWID,
				rowIdArgs(id), null, null, null, null);
		if (cursor.moveToFirst()) {
			// Index 1 is the password because the projection lists host first.
			result = cursor.getString(1);
		}
		cursor.close();
		return result;
	}

	/**
	 * Generates content values for the field "password".
	 */
	private ContentValues createContentValues(String password) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PASSWORD, password);
		return initialValues;
	}

	public void updateLastTouchedDate(String id, String lastTouchedDate)
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(KEY_LAST_TOUCHED_DATE, lastTouchedDate);
		database.update(TABLE_NAME, contentValues, WHERE_ROWID, rowIdArgs(id));
    }

	public void saveCursorPosition(String id, CursorPosition cursorPosition) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_CURSOR_X, cursorPosition.getCursorPositionX());
		contentValues.put(KEY_CURSOR_Y, cursorPosition.getCursorPositionY());
		// The matrix array must hold at least nine values, and each value goes to its own matrix_i
		// column.
		for (int i = 0; i < 9; i++) {
			contentValues.put(String.format(KEY_MATRIX_MASK, i), cursorPosition.getMatrixValues()[i]);
		}
        contentValues.put(KEY_RESOLUTION_WIDTH, cursorPosition.getResolutionWidth());
        contentValues.put(KEY_RESOLUTION_HEIGHT, cursorPosition.getResolutionHeight());
		database.update(TABLE_NAME, contentValues, WHERE_ROWID, rowIdArgs(id));
    }
	
	/**
	 * Uses the id carried by the settings, so settings without a stored row id end up inserted as
	 * a new row.
	 */
	public String saveConnection(ConnectionItemSettings connectionSettings) {
		return updateConnection(connectionSettings.getId(), connectionSettings);
	}

	/**
     * Updates selected connection with connectionSettings settings.
     * If no row with this id exists, a new database row is inserted and its id returned.
     */
	public String updateConnection(String id, ConnectionItemSettings connectionSettings) {
		String result = id;
		// Existence is checked first because an update alone would change zero rows for a new
		// entry and store nothing.
		boolean isExist = checkIdForExistence(id);
		ContentValues contentValues = generateContentValues(connectionSettings);
		try {
			if (isExist) {
				database.update(TABLE_NAME, contentValues, WHERE_ROWID, rowIdArgs(id));
			} else {
				// insert returns the new row id as a long, or -1 when it fails, and that value is
				// returned as text; for example row 7 is returned as "7".
				result = "" + database.insert(TABLE_NAME, null, contentValues);
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, and result keeps the id that was passed in.
			Log.e("RemoteRipple. " + this.getClass().getSimpleName(), "Could update connection with host/port! " +
					"Check updateConnection(...) method!");
		}
		return result;
	}

	/**
	 * Expects a stored row for the id: it moves to the first result and reads the host from it.
	 */
	private String getHostById(String id) {
		String result = "";
		Cursor cursor = database.query(TABLE_NAME, new String[] { KEY_HOST },
				WHERE_ROWID, rowIdArgs(id), null, null, null, null);
		cursor.moveToFirst();
		result = cursor.getString(cursor.getColumnIndex(KEY_HOST));
		cursor.close();
		return result;
	}

	private int getPortById(String id) {
		int result = -1;
		Cursor cursor = database.query(TABLE_NAME, new String[] { KEY_PORT },
				WHERE_ROWID, rowIdArgs(id), null, null, null, null);
		cursor.moveToFirst();
		// Port is stored as text, so it is parsed back to an int.
		result = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_PORT)));
		cursor.close();
		return result;
	}

	public void updateConnectionItemName(String id, String name) {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(KEY_NAME, name);
		database.update(TABLE_NAME, contentValues, 
        		WHERE_ROWID, rowIdArgs(id));
	}
	
	/**
	 * The description is rebuilt from the stored host and port so that it matches the new mode;
	 * for example, leaving the basic mode adds the readable mode name in parentheses.
	 */
	public void saveMode(String id, int mode) {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(KEY_MODE, mode);
		contentValues.put(KEY_DESCRIPTION, generateDescription(getHostById(id),
				getPortById(id), mode));
		database.update(TABLE_NAME, contentValues,
        		WHERE_ROWID, rowIdArgs(id));
	}
    
	/** 
	 * Create a new connection item in db.
	 */
	private boolean insertConnectionItem(ContentValues values) {
		return database.insert(TABLE_NAME, null, values) > 0;
	}

	/**
	 * True when at least one row has this id, since only whether a first row exists is tested.
	 */
	private boolean checkIdForExistence(String id) {
		boolean result;
		Cursor cursor = database.query(TABLE_NAME, new String[] { KEY_HOST },
    			WHERE_ROWID, rowIdArgs(id), null, null, null, null);
		result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	/**
     * Updates connection settings: preferred encoder, if copy rect is using and bits per pixel.
     * @param id      connection id
     * @param encoder preferred encoder
     * @param copyRect if copy rect is using
     * @param bppId     bits per pixel quality id
     */
    public void updateConnectionItemSettings(String id, int encoder, boolean copyRect, 
    		int bppId) {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(KEY_ENCODER, encoder);
    	// Booleans are stored as 1 or 0 and read back with != 0.
    	contentValues.put(KEY_COPY_RECT, copyRect ? 1 : 0);
    	contentValues.put(KEY_IMAGE_QUALITY, bppId);
		database.update(TABLE_NAME, contentValues, 
        		WHERE_ROWID, rowIdArgs(id));
	}
    
    
    /**
     * Selects connection settings.
     * @param id connection id
     * @return  connection settings or null in case of search failed.
     */
	public ConnectionItemSettings getConnectionItemSettings(String id) {
    	// Stays null when no row matches the id.
    	ConnectionItemSettings connectionItemSettings = null;
    	SQLiteCursor cursor = (SQLiteCursor) database.query(TABLE_NAME, new String[] {
    			KEY_ROWID,
    			KEY_HOST,
    			KEY_PORT,
    			KEY_ENCODER,
    			KEY_COPY_RECT,
				KEY_CURSOR_X,
				KEY_CURSOR_Y,
				String.format(KEY_MATRIX_MASK, 0),
                String.format(KEY_MATRIX_MASK, 1),
                String.format(KEY_MATRIX_MASK, 2),
                String.format(KEY_MATRIX_MASK, 3),
                String.format(KEY_MATRIX_MASK, 4),
                String.format(KEY_MATRIX_MASK, 5),
                String.format(KEY_MATRIX_MASK, 6),
                String.format(KEY_MATRIX_MASK, 7),
                String.format(KEY_MATRIX_MASK, 8),
				KEY_RESOLUTION_WIDTH,
				KEY_RESOLUTION_HEIGHT,
    			KEY_IMAGE_QUALITY,
    			KEY_DESCRIPTION,
    			KEY_MODE,
    			KEY_NAME,
    			KEY_PASSWORD,
				KEY_SSH_USAGE,
				KEY_SSH_USERNAME,
				KEY_SSH_HOST,
				KEY_SSH_PORT,
				KEY_SSH_PASSWORD,
				KEY_SSH_FINGERPRINT},
                WHERE_ROWID,
				rowIdArgs(id), null, null, null, null);
        if (cursor.moveToFirst()) {
			// Rebuilds the saved view state from the nine matrix columns, the cursor coordinates
			// and the resolution columns.
			float[] matrixValues = new float[9];
			for (int i = 0; i < 9; i++) {
				matrixValues[i] = cursor.getFloat(cursor.getColumnIndex(String.format(KEY_MATRIX_MASK, i)));
			}
			CursorPosition cursorPosition = new CursorPosition(cursor.getFloat(cursor.getColumnIndex(KEY_CURSOR_X)),
					cursor.getFloat(cursor.getColumnIndex(KEY_CURSOR_Y)), matrixValues,
                    cursor.getInt(cursor.getColumnIndex(KEY_RESOLUTION_WIDTH)),
                    cursor.getInt(cursor.getColumnIndex(KEY_RESOLUTION_HEIGHT)));

        	// Reuses the id argument rather than the _id column. SSH usage counts as on only when
        	// the stored value is exactly 1.
        	connectionItemSettings = new ConnectionItemSettings(
					id,
        			cursor.getString(cursor.getColumnIndex(KEY_HOST)),
					Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_PORT))),
        			cursor.getInt(cursor.getColumnIndex(KEY_ENCODER)),
					cursor.getInt(cursor.getColumnIndex(KEY_COPY_RECT)) != 0,
        			ImageQuality.getById(cursor.getInt(cursor.getColumnIndex(KEY_IMAGE_QUALITY))),
            		cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)),
        			cursor.getInt(cursor.getColumnIndex(KEY_MODE)),
        			cursor.getString(cursor.getColumnIndex(KEY_NAME)),
        			cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)),
					cursorPosition,
					cursor.getInt(cursor.getColumnIndex(KEY_SSH_USAGE)) == 1,
					cursor.getString(cursor.getColumnIndex(KEY_SSH_USERNAME)),
					cursor.getString(cursor.getColumnIndex(KEY_SSH_HOST)),
					cursor.getInt(cursor.getColumnIndex(KEY_SSH_PORT)),
					cursor.getString(cursor.getColumnIndex(KEY_SSH_PASSWORD)),
					cursor.getString(cursor.getColumnIndex(KEY_SSH_FINGERPRINT)));
        }
        cursor.close();
    	return connectionItemSettings;
	}
    
    /**
     * Generates description string for ConnectionItem.
     */
    private String generateDescription(String host, int port, int mode) {
		// Starts from the host and adds a suffix in parentheses only when the port or the mode
		// differs from its default. For example, host h with non-default port 5901 and basic mode
		// gives "h (port 5901)"; the default port with another mode gives "h (" plus the readable
		// mode name plus ")"; and when both differ the port comes first, separated from the mode
		// by a comma.
		StringBuilder text;
    	text = new StringBuilder(host);
    	if (port != Connection.DEFAULT_PORT_NUMBER || mode != ViewerMode.BASIC_MODE) {
    		text.append(" (");
    		if (port != Connection.DEFAULT_PORT_NUMBER) {
    			text.append("port ").append(port);
    		}
    		if (mode != ViewerMode.BASIC_MODE) {
    			// The comma is added only when a port part comes before the mode part.
    			if (port != Connection.DEFAULT_PORT_NUMBER) { text.append(", "); }
    			text.append(ViewerMode.getHumanReadableMode(mode));
			}
    		text.append(")");
		}
    	return text.toString();
	}

    /**
     * Selects the bits per pixel quality of a connection.
     * @param id connection id
     * @return bits per pixel quality, automatic if the connection is not found
     */
	public ImageQuality getImageQuality(String id) {
		// Falls back to the automatic quality id when no row matches.
		int quality = ImageQuality.AUTO_QUALITY.getId();
		SQLiteCursor cursor = (SQLiteCursor) database.query(TABLE_NAME, new String[] { 
				KEY_IMAGE_QUALITY },
    			WHERE_ROWID, 
    			rowIdArgs(id), null, null, null, null);
        if (cursor.moveToFirst()) {
        	quality = cursor.getInt(0);
        }
        cursor.close();
    	return ImageQuality.getById(quality);
	}

	/**
	 * Updates the bits per pixel quality of a connection.
	 * @param id connection id
	 * @param quality bits per pixel quality
	 */
	public void updateImageQuality(String id, ImageQuality quality) {
    	ContentValues contentValues = new ContentValues();
    	// Stored as the quality's id in the bpp column.
    	contentValues.put(KEY_IMAGE_QUALITY, quality.getId());
		database.update(TABLE_NAME, contentValues, 
        		WHERE_ROWID, rowIdArgs(id));
	}

	/**
	 * Reads the row at the cursor's current position; the caller moves the cursor, and the id
	 * comes from the _id column read as text.
	 */
	private void addConnectionToResult(Cursor cursor, ArrayList<ConnectionItemSettings> result) {
		float[] matrixValues = new float[9];
		for (int i = 0; i < 9; i++) {
			matrixValues[i] = cursor.getFloat(cursor.getColumnIndex(String.format(KEY_MATRIX_MASK, i)));
		}
		CursorPosition cursorPosition = new CursorPosition(cursor.getFloat(cursor.getColumnIndex(KEY_CURSOR_X)),
				cursor.getFloat(cursor.getColumnIndex(KEY_CURSOR_Y)), matrixValues,
                cursor.getInt(cursor.getColumnIndex(KEY_RESOLUTION_WIDTH)),
                cursor.getInt(cursor.getColumnIndex(KEY_RESOLUTION_HEIGHT)));

		result.add(new ConnectionItemSettings(cursor.getString(cursor.getColumnIndex(KEY_ROWID)),
        			cursor.getString(cursor.getColumnIndex(KEY_HOST)),
        			Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_PORT))),
        			cursor.getInt(cursor.getColumnIndex(KEY_ENCODER)),
        			cursor.getInt(cursor.getColumnIndex(KEY_COPY_RECT)) != 0,
        			ImageQuality.getById(cursor.getInt(cursor.getColumnIndex(KEY_IMAGE_QUALITY))),
        			cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)),
        			cursor.getInt(cursor.getColumnIndex(KEY_MODE)),
        			cursor.getString(cursor.getColumnIndex(KEY_NAME)),
        			cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)),
					cursorPosition,
					cursor.getInt(cursor.getColumnIndex(KEY_SSH_USAGE)) == 1,
					cursor.getString(cursor.getColumnIndex(KEY_SSH_USERNAME)),
					cursor.getString(cursor.getColumnIndex(KEY_SSH_HOST)),
					cursor.getInt(cursor.getColumnIndex(KEY_SSH_PORT)),
					cursor.getString(cursor.getColumnIndex(KEY_SSH_PASSWORD)),
					cursor.getString(cursor.getColumnIndex(KEY_SSH_FINGERPRINT))));
    }

	/**
	 * Builds the values for a full save. Copy rect, fingerprint, cursor position and last touched
	 * date are not included, so an update leaves those columns as they were stored.
	 */
	private ContentValues generateContentValues(ConnectionItemSettings connectionSettings) {
		ContentValues result = new ContentValues();
		result.put(KEY_NAME, connectionSettings.getName());
		result.put(KEY_HOST, connectionSettings.getHost());
		// Port is written as text to match the schema's text column.
		result.put(KEY_PORT, connectionSettings.getPort() + "");
		result.put(KEY_PASSWORD, connectionSettings.getPassword());
		result.put(KEY_ENCODER, connectionSettings.getEncoder());
		// The settings must carry an image quality, since its id is read unconditionally.
		result.put(KEY_IMAGE_QUALITY, connectionSettings.getImageQuality().getId());
		result.put(KEY_MODE, connectionSettings.getMode());
		result.put(KEY_SSH_USAGE, connectionSettings.isUseSsh() ? 1 : 0);
		result.put(KEY_DESCRIPTION, generateDescription(connectionSettings.getHost(),
				connectionSettings.getPort(), connectionSettings.getMode()));
		// SSH fields are written only when SSH is on, so turning SSH off on an update keeps the
		// previous SSH host, port, user and password in the row.
		if (connectionSettings.isUseSsh()) {
			result.put(KEY_SSH_HOST, connectionSettings.getSshHostName());
			result.put(KEY_SSH_PORT, connectionSettings.getSshPortNumber());
			result.put(KEY_SSH_USERNAME, connectionSettings.getSshUserName());
			result.put(KEY_SSH_PASSWORD, connectionSettings.getSshPassword());
		}
		return result;
	}

}
