/*
 * Holds one saved note: the catalog record and copy as JSON objects, a record ID, a timestamp and
 * optional encoded bytes for a location image. Custom writeObject and readObject carry the two
 * JSON objects through Java serialization as strings after the default fields, and
 * NotesDatabaseHelper builds these objects from its rows and saves them back.
 */
package de.ralrorix.catalog.notes.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Serializable{

	private static final long serialVersionUID = -3312556001780283622L;
	
	private String mRecordID;

	/**
	 * Encoded image bytes as read from the locationImage column; they are decoded only when
	 * getLocationImage is called.
	 */
	private byte[] locationImageData;
	/**
	 * Also the key NotesDatabaseHelper uses to find this note's row for updates and deletes.
	 */
	private long timestampDate;
	// JSONObject is not serializable, so record and copy are written as their JSON text.
	private transient JSONObject record = new JSONObject();
	private transient JSONObject copy = new JSONObject();

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Order matters: record first, then copy, the same order readObject reads them back.
		out.writeObject(record.toString());
		out.writeObject(copy.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			record = new JSONObject((String) in.readObject());
			copy = new JSONObject((String) in.readObject());
		} catch (JSONException e) {
			// Wrapping is needed because readObject may only throw IOException or
			// ClassNotFoundException; a stored string that is not valid JSON surfaces this way.
			throw new IOException(e);
		}
	}

	
	 public Bitmap getLocationImage() {	 
		 // Decodes again on every call; returns null when no bytes are set or, per BitmapFactory,
		 // when the bytes cannot be decoded.
		 return (locationImageData!=null) ? BitmapFactory.decodeByteArray(locationImageData, 0, locationImageData.length):null;
    }
	 
	 public void setLocationImageData(byte[] locationImage) {
	        this.locationImageData = locationImage;
	    }
	 
	 public Long getTimestampDate() {
		 return timestampDate;
	 }
	 
	 public void setTimestampDate(long timestampDate) {
		 this.timestampDate = timestampDate;
	  }
	 
	 public JSONObject getRecord() {
		 return this.record;
	 }
	 
	 public void setRecord(JSONObject record) {
		 this.record = record;
	 }
	 
	 public JSONObject getCopy() {
		 return this.copy;
	 }
	 
	 public void setCopy(JSONObject copy) {
		 this.copy = copy;
	 }
	 
	 public String getRecordID() {
		 return this.mRecordID;
	 }
	 
	 public void setRecordID(String recordID) {
		 this.mRecordID = recordID;
	 }
	 
	
}
