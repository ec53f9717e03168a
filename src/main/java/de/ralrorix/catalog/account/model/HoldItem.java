/*
 * Serializable record of one hold entry: barcode, title, author, branch and the date it was
 * received. The string setters strip HTML from their input before storing it. equals and hashCode
 * use all five fields, so two items match only when every value agrees.
 */
package de.ralrorix.catalog.account.model;

import de.ralrorix.catalog.helper.Helper;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * @headline A model class to represent a hold item in a users book collection
 *
 */
public class HoldItem  implements Serializable{

	/**
	 * Java serialization checks this value, so changing it makes stored HoldItem instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1054548214170975199L;
	
	private String mBarcode;
	private String mTitle;
	private String mAuthor;
	private Date mDateReceived;
	private String mBranch;

	/**
	 * Each text setter passes its input through Helper.stripHTMLFromString and then
	 * String.valueOf, so the stored value is the stripped form, not the raw markup.
	 */
	public void setBarcode(String barcode)	 		{ mBarcode = String.valueOf(Helper.stripHTMLFromString(barcode)); }
	public void setTitle(String title)		 		{ mTitle = String.valueOf(Helper.stripHTMLFromString(title)); }
	public void setAuthor(String author)	 		{ mAuthor = String.valueOf(Helper.stripHTMLFromString(author)); }
	/**
	 * Keeps the caller's Date object itself, so changing that object later also changes this
	 * item's equality and hash.
	 */
	public void setDateReceived(Date dateReceived)	{ mDateReceived = dateReceived; }
	public void setBranch(String branch) 			{ mBranch = String.valueOf(Helper.stripHTMLFromString(branch)); }
	
	public String getBarcode() 		{ return mBarcode; } 		
	public String getTitle() 		{ return mTitle; } 		
	public String getAuthor() 		{ return mAuthor; } 		
	public Date getDateReceived() 	{ return mDateReceived; } 	
	public String getBranch() 		{ return mBranch; } 	
	
	@Override
	public boolean equals(Object o){
		if (this == o) return true;
		// getClass instead of instanceof means a subclass instance never equals a HoldItem.
		if (o == null || getClass() != o.getClass()) return false;
		
		HoldItem holdItem = (HoldItem)o;
		
		// Test all the elements
		if(this.getBarcode() != null ? 
				!this.getBarcode().equals(holdItem.getBarcode()) : 
				holdItem.getBarcode() != null){ 
			return false; 
		}
		
		if(this.getTitle() != null ? 
				!this.getTitle().equals(holdItem.getTitle()) :
				holdItem.getTitle() != null){ 
			return false; 
		}

		if(this.getAuthor() != null ?
				!this.getAuthor().equals(holdItem.getAuthor()) :
				holdItem.getAuthor() != null){
			return false;
		}
		
		if(this.getDateReceived() != null ?
				!this.getDateReceived().equals(holdItem.getDateReceived()) :
				holdItem.getDateReceived() != null){
			return false;
		}
		
		if(this.getBranch() != null ?
				!this.getBranch().equals(holdItem.getBranch()) :
				holdItem.getBranch() != null){
			return false;
		}
		
		// if all is ok, they are the same.
		return true;
	}
	
	@Override
	public int hashCode(){
		 int result;
		 // Uses the same five fields as equals, so equal items always hash alike; a null field
		 // adds 0 before the next multiply by 31.
		 result = (this.getBarcode() != null ? this.getBarcode().hashCode() : 0);
		 result = 31 * result + (this.getTitle() != null ? this.getTitle().hashCode(): 0);
		 result = 31 * result + (this.getAuthor() != null ? this.getAuthor().hashCode(): 0);
		 result = 31 * result + (this.getDateReceived() != null ? this.getDateReceived().hashCode(): 0);
		 result = 31 * result + (this.getBranch() != null ? this.getBranch().hashCode(): 0);
		 
		 return result;
	}
}
