package de.ralrorix.catalog.notes.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

import org.json.JSONObject;

public class Note implements Serializable{

	private static final long serialVersionUID = -3312556001780283622L;
	
	private String mRecordID;

	private byte[] locationImageData;
	private long timestampDate;
	private JSONObject record = new JSONObject();
	private JSONObject copy = new JSONObject();

	
	 public Bitmap getLocationImage() {	 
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
