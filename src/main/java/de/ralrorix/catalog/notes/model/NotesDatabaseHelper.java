/*
 * Owns the SQLite file notes.db that holds saved notes, and turns its rows into Note objects and
 * back. One shared instance, reached through get(), opens the database; inserts, queries, updates
 * and deletes all go through it, and updates and deletes find rows by their time value rather than
 * _id. Schema changes run as chained steps from the version 1 table, so new installs and upgrades
 * reach version 4 the same way, and the step to 4 rewrites each row's old columns into jsonRecord
 * and jsonCopy text. NoteCursor reads rows back as Note objects and performs that per-row
 * migration.
 */
package de.ralrorix.catalog.notes.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;

import de.ralrorix.catalog.SLUBApp;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NotesDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers; onUpgrade
	 * only acts when the new number equals this value.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "notes.db";
	private static NotesDatabaseHelper notesDatabaseHelper;
	
	// Authority
    public static final String AUTHORITY = "de.ralrorix.catalog.notes";
    public static final String NOTES_CONTENT_DIRECTORY = "notes";
	// URI
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTES_CONTENT_DIRECTORY);
   	
	/*
	 * ----------------
	 * Notes
	 * ----------------
	 */
	public static final String TABLE_NAME_NOTE = "note";

	public static final String _ID 				= "_id";
	public static final String NOTE_CREATOR 		= "creator";
	public static final String NOTE_IDENTIFIER 		= "identifier";
	public static final String NOTE_RECORDID 		= "recordID";
	public static final String NOTE_CONTRIBUTOR 	= "contributor";
	public static final String NOTE_CREATIONDATE 	= "creationdate";
	public static final String NOTE_TITLE 			= "title";
	public static final String NOTE_ISPARTOF 		= "isPartOf";
	public static final String NOTE_SUBJECT			= "subject";
	public static final String NOTE_TYPE 			= "type";
	public static final String NOTE_TIMESTAMP 		= "time";
	public static final String NOTE_RECORDDESCRIPTION = "recordDescription";
	public static final String NOTE_CHECKED 		= "checked";
	public static final String NOTE_LINKTORSC		= "linktorsc";
	public static final String NOTE_OPENFULLTEXT 	= "openfulltext";
	public static final String NOTE_LOCATIONTHUMBNAILURL = "locationThumbnailURL";
	public static final String NOTE_LOCATIONTHUMBNAILIMAGE = "locationThumbnailImage";
	public static final String NOTE_LOCATIONIMAGE = "locationImage";
	public static final String NOTE_LOCATION 		= "location";
	public static final String NOTE_BARCODE 		= "barcode";
	public static final String NOTE_SHELF 			= "shelf";
	public static final String NOTE_SOURCE 			= "source";
	public static final String NOTE_VERSION 		= "version";
	public static final String NOTE_LANGUAGE 		= "language";
	public static final String NOTE_FORMAT 			= "format";
	public static final String NOTE_MORELINKS 		= "morelinks";
	public static final String NOTE_PUBLISHER 		= "publisher";
	public static final String NOTE_SUBLOCATION 	= "sublocation";
	public static final String NOTE_JSONRECORD 		= "jsonRecord";
	public static final String NOTE_JSONCOPY 		= "jsonCopy";

	/**
	 * Schema as of version 1; later columns come from the upgrade steps, so adding them here would
	 * make onCreate's ALTER TABLE steps fail on duplicate column names.
	 */
	private static final String TABLE_NOTE_CREATE =
			"CREATE TABLE " + TABLE_NAME_NOTE + " (" +
					_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
					NOTE_BARCODE + " TEXT, " +
					NOTE_CHECKED + " BOOLEAN," + 
					NOTE_CONTRIBUTOR + " TEXT, " +
					NOTE_CREATIONDATE + " TEXT, " +
					NOTE_CREATOR + " TEXT, " +
					NOTE_FORMAT + " TEXT, " +
					NOTE_IDENTIFIER + " TEXT, " +
					NOTE_ISPARTOF + " TEXT, " +
					NOTE_LANGUAGE + " TEXT, " +
					NOTE_LOCATION + " TEXT, " +
					NOTE_PUBLISHER + " TEXT, " +
					NOTE_RECORDDESCRIPTION + " TEXT, " +
					NOTE_RECORDID + " TEXT, " +
					NOTE_SHELF + " TEXT, " +
					NOTE_SOURCE + " TEXT, " +
					NOTE_SUBJECT + " TEXT, " +
					NOTE_TIMESTAMP + " INTEGER, " +
					NOTE_TITLE + " TEXT, " +
					NOTE_TYPE + " TEXT, " +
					NOTE_VERSION + " TEXT " +
					");";	
	
	/**
	 * Created on the first call with SLUBApp's application context and reused on every later call.
	 */
	static public NotesDatabaseHelper get() {
		if(notesDatabaseHelper == null)
			notesDatabaseHelper = new NotesDatabaseHelper(SLUBApp.getAppContext());
    	 
        return notesDatabaseHelper;
	}
	
	private NotesDatabaseHelper(Context context) {    	
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
			// A fresh install starts from the version 1 table and then runs every upgrade step, so
			// it ends with the same columns as an upgraded database; the migration step finds no
			// rows here.
			db.execSQL(TABLE_NOTE_CREATE);	
			upgradeFrom1To4(db);
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Worked cases: old 1 to new 4 runs upgradeFrom1To4, old 2 to 4 runs upgradeFrom2To4, old
		// 3 runs upgradeFrom3To4. Because the outer case requires newVersion 4, the inner branches
		// testing for 2 or 3 are not taken, and any other old version changes nothing.
		switch(newVersion)
        {
        case DATABASE_VERSION:
        	 switch (oldVersion)
             {
             case 1:
            	 if(newVersion == 2){
             		upgradeFrom1To2(db);
             	} else if(newVersion == 3) {
             		upgradeFrom1To3(db);
             	} else if(newVersion == 4) {
             		upgradeFrom1To4(db);
             	}
                 break;
             case 2:
            	 if(newVersion == 3) {
               		upgradeFrom2To3(db);
               	} else if(newVersion == 4) {
              		upgradeFrom2To4(db);
              	}
            	 break;
             case 3:
            	 upgradeFrom3To4(db);
            	 break;
             
             default:
                 break;
             }
        	break;
        }
	}

	private void migrateNotes(SQLiteDatabase db) {
		
		// Uses the handle passed in during the upgrade; the cursor is closed even if a row fails
		// to migrate.
		NoteCursor cursor = queryNotes(db);
		try {
			while(cursor.moveToNext()) {
				cursor.migrateNote(db);
			}
		} finally {
			cursor.close();
		}
	}
	
	private void upgradeFrom2To3(SQLiteDatabase db) {
		//Add Columns to old database
        db.execSQL("alter table " + TABLE_NAME_NOTE + " add " + NOTE_LINKTORSC + " TEXT");
        db.execSQL("alter table " + TABLE_NAME_NOTE + " add " + NOTE_OPENFULLTEXT + " TEXT");
        db.execSQL("alter table " + TABLE_NAME_NOTE + " add " + NOTE_LOCATIONTHUMBNAILURL + " TEXT");
        db.execSQL("alter table " + TABLE_NAME_NOTE + " add " + NOTE_LOCATIONTHUMBNAILIMAGE + " BLOB");
        db.execSQL("alter table " + TABLE_NAME_NOTE + " add " + NOTE_LOCATIONIMAGE + " BLOB");
        db.execSQL("alter table " + TABLE_NAME_NOTE + " add " + NOTE_MORELINKS + " BLOB");
	}
	
	private void upgradeFrom2To4(SQLiteDatabase db){
		upgradeFrom2To3(db);
		upgradeFrom3To4(db);
	}
	
	private void upgradeFrom3To4(SQLiteDatabase db) {
		//Add JSON columns to old database and move existing notes into them
        db.execSQL("alter table " + TABLE_NAME_NOTE + " add " + NOTE_JSONRECORD + " TEXT");
        db.execSQL("alter table " + TABLE_NAME_NOTE + " add " + NOTE_JSONCOPY + " TEXT");
        
        migrateNotes(db);
	}
	
	private void upgradeFrom1To2(SQLiteDatabase db) {		      
		//Add Columns to old database
        db.execSQL("alter table " + TABLE_NAME_NOTE + " add " + NOTE_SUBLOCATION + " TEXT");

	}
	
	private void upgradeFrom1To3(SQLiteDatabase db) {
		 upgradeFrom1To2(db);
		 upgradeFrom2To3(db);
	}
	
	private void upgradeFrom1To4(SQLiteDatabase db) {
		 // Each step relies on the columns left by the previous one, so this order is fixed.
		 upgradeFrom1To2(db);
		 upgradeFrom2To3(db);
		 upgradeFrom3To4(db);
	}

	public long insertNote(Note note){		
		ContentValues values = new ContentValues();
		// Only the JSON text, record ID and time are stored, so the older per-field columns stay
		// null for new notes. The return value is the new row ID, or -1 when SQLiteDatabase.insert
		// fails.
		values.put(NOTE_JSONRECORD, note.getRecord().toString());
		values.put(NOTE_JSONCOPY, note.getCopy().toString());
    
        values.put(NOTE_RECORDID, note.getRecordID());
        values.put(NOTE_TIMESTAMP, note.getTimestampDate());
       
		return getWritableDatabase().insert(TABLE_NAME_NOTE, null, values);
	}

	/**
	 * Rows come back newest first by the time column; the caller must close the returned cursor.
	 */
	public NoteCursor queryNotes(){		
		SQLiteDatabase database = getReadableDatabase();
		Cursor wrapped = database.query(TABLE_NAME_NOTE,
						null,
						null,
						null,
						null, // groupBy
						null, // having
						NOTE_TIMESTAMP + " desc"
		);
		return new NoteCursor(wrapped);		
	}
	
	/**
	 * Same query on a given handle, so it can run inside onUpgrade, where the helper must not open
	 * the database again.
	 */
	public NoteCursor queryNotes(SQLiteDatabase database){		
		
		Cursor wrapped = database.query(TABLE_NAME_NOTE,
						null,
						null,
						null,
						null, // groupBy
						null, // having
						NOTE_TIMESTAMP + " desc"
		);
		return new NoteCursor(wrapped);		
	}
	
	public void deleteAllNotes(){
		getWritableDatabase().delete(TABLE_NAME_NOTE, null, null);
	}
	
	public void deleteNote(Note note){		
		// Matches by time, so every row sharing this note's timestamp is deleted.
		getWritableDatabase().delete(TABLE_NAME_NOTE, NOTE_TIMESTAMP+ " = "+ note.getTimestampDate(), null);
	}

	public void updateNote(Note note, SQLiteDatabase database){
		ContentValues values = new ContentValues();
		values.put(NOTE_JSONRECORD, note.getRecord().toString());
		values.put(NOTE_JSONCOPY, note.getCopy().toString());
		// Writes both JSON columns through the handle it is given; the migration during an upgrade
		// uses this form.
		database.update(NotesDatabaseHelper.TABLE_NAME_NOTE, values, NotesDatabaseHelper.NOTE_TIMESTAMP+ " = " + note.getTimestampDate(), null);
	}
	
	public void updateNote(Note note){
		ContentValues values = new ContentValues();
		values.put(NOTE_JSONRECORD, note.getRecord().toString());
		// Writes only jsonRecord; the row's jsonCopy stays as it was.
		getWritableDatabase().update(NotesDatabaseHelper.TABLE_NAME_NOTE, values, NotesDatabaseHelper.NOTE_TIMESTAMP+ " = " + note.getTimestampDate(), null);
	}
	
	public void saveLocationThumbnail(Note note,Bitmap pictureThumbnail){				
					
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		// PNG is lossless, so the quality value 100 does not change the output.
		pictureThumbnail.compress(Bitmap.CompressFormat.PNG, 100, baos); 						
		byte[] imagePicture = baos.toByteArray(); 							
		ContentValues val = new ContentValues();	    					
    	val.put(NotesDatabaseHelper.NOTE_LOCATIONTHUMBNAILIMAGE, imagePicture);
    	// Stored with the row, but getNote does not read this column back.
    	getWritableDatabase().update(NotesDatabaseHelper.TABLE_NAME_NOTE, val, NotesDatabaseHelper.NOTE_TIMESTAMP+ " = " + note.getTimestampDate(), null);			    					
	}
	
	public void saveLocationImage(Note note,Bitmap proposedLocationImage){				
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		proposedLocationImage.compress(Bitmap.CompressFormat.PNG, 100, baos); 						
		byte[] imagePicture = baos.toByteArray(); 							
		ContentValues val = new ContentValues();
		val.put(NotesDatabaseHelper.NOTE_LOCATIONIMAGE, imagePicture);
		getWritableDatabase().update(NotesDatabaseHelper.TABLE_NAME_NOTE, val, NotesDatabaseHelper.NOTE_TIMESTAMP+ " = " + note.getTimestampDate(), null);			    					
	}
	
	  public static class NoteCursor extends CursorWrapper {
	        public NoteCursor(Cursor c) {
	            super(c);
	        }

	        public Note getNote() {
	            // Returns null when the cursor is not on a row, for example before the first
	            // moveToNext.
	            if (isBeforeFirst() || isAfterLast())
	                return null;
	            Note note = new Note();
	            JSONObject record= null;
	           	JSONObject copy= null;
	           	try {
					record = new JSONObject(getString(getColumnIndex(NotesDatabaseHelper.NOTE_JSONRECORD)));
					copy = new JSONObject(getString(getColumnIndex(NotesDatabaseHelper.NOTE_JSONCOPY)));
				} catch (JSONException e) {
					// The trace is printed and the note is still returned; any object not yet
					// parsed stays null, so a bad record leaves both record and copy null.
					e.printStackTrace();
				}
	            
	            note.setRecord(record);
	            note.setCopy(copy);             
	            note.setRecordID((getString(getColumnIndex(NotesDatabaseHelper.NOTE_RECORDID))));
	            note.setTimestampDate(getLong(getColumnIndex(NotesDatabaseHelper.NOTE_TIMESTAMP)));
	            byte[] locationImageData = (getBlob(getColumnIndex(NotesDatabaseHelper.NOTE_LOCATIONIMAGE)));										
				// A row without an image leaves locationImageData null, so getLocationImage
				// returns null.
				if(locationImageData!=null){
					note.setLocationImageData(locationImageData);															
				}
	        	        	       	            
	            return note;
	        }
	        
	        public void migrateNote(SQLiteDatabase database){
	        	if (isBeforeFirst() || isAfterLast())
	                return;
	        	
	        	HashMap<String, String> record = new HashMap<String, String>();
	        	
	        	String contributor = "";
	        	// Creator and contributor are joined with a semicolon: creator A and contributor B
	        	// give A;B, only B gives ;B, only A gives A, and neither gives an empty string.
	        	String creator = getString(getColumnIndex(NotesDatabaseHelper.NOTE_CREATOR));
	        	if(creator!=null)contributor+=creator;
	        	creator = getString(getColumnIndex(NotesDatabaseHelper.NOTE_CONTRIBUTOR));
	        	if(creator!=null)contributor+=";"+creator;
	            
	        	record.put("contributor", contributor);
	        	record.put("title", getString(getColumnIndex(NotesDatabaseHelper.NOTE_TITLE)));
	        	
	        	HashMap<String, String> copy = new HashMap<String, String>();
	        	// The copy JSON takes keys location, sublocation, shelfmark and barcode from the
	        	// old columns of the same row.
	        	copy.put("location", getString(getColumnIndex(NotesDatabaseHelper.NOTE_LOCATION)));
	    	
	           	copy.put("sublocation", getString(getColumnIndex(NotesDatabaseHelper.NOTE_SUBLOCATION)));
	           
	            copy.put("shelfmark", getString(getColumnIndex(NotesDatabaseHelper.NOTE_SHELF)));
	            copy.put("barcode", getString(getColumnIndex(NotesDatabaseHelper.NOTE_BARCODE)));
	        	        	        	               	            
	            Note note = new Note();
	            note.setRecord(new JSONObject(record));
	            note.setCopy(new JSONObject(copy));
	            // Only the timestamp is carried over, so updateNote can find this row; the
	            // recordID column is left as it is.
	            note.setTimestampDate((getLong(getColumnIndex(NotesDatabaseHelper.NOTE_TIMESTAMP))));
	            
	            // Goes through the shared helper but writes through the upgrade's handle instead
	            // of a newly opened database.
	            NotesDatabaseHelper.get().updateNote(note,database);
	            	        				
	        }
	    }	
}
