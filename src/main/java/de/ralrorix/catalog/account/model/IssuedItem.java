/*
 * Serializable record of one issued item: barcode, title/volume reference, author, due date,
 * renewal count, renew name, exemplInfo, and the renewable and isLLRequest flags. The setters for
 * barcode, author, numRenewals and exemplInfo strip HTML from their input, while titleVolRef and
 * renewName are stored exactly as given. equals and hashCode both cover all nine fields, so they
 * stay consistent with each other.
 */
package de.ralrorix.catalog.account.model;

import de.ralrorix.catalog.helper.Helper;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * @headline This is a model class for a single issued item in the book collection
 *     of a user.
 *
 */

public class IssuedItem implements Serializable{
	/**
	 * Java serialization checks this value, so changing it makes stored IssuedItem instances fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 5308598484959490060L;
	private String barcode;
	private String titleVolRef;
	private String author;
	private Date dueDate;
	/**
	 * Kept as a string, not a number, so it is compared and hashed by its text.
	 */
	private String numRenewals;
	private boolean renewable;
	private String renewName;
	private String exemplInfo;
	private boolean isLLRequest;
	
	public String getBarcode() {
		return barcode;
	}
	
	public void setBarcode(String barcode){
		// Input goes through HTML stripping and String.valueOf before it is stored.
		this.barcode = String.valueOf(Helper.stripHTMLFromString(barcode));
	}
	
	public String getTitleVolRef() {
		return titleVolRef;
	}
	
	public void setTitleVolRef(String titleVolRef) {
		// Stored unchanged, unlike the stripped fields, so any markup in the input survives into
		// equals and hashCode.
		this.titleVolRef = titleVolRef;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author){
		this.author = String.valueOf(Helper.stripHTMLFromString(author));
	}
	
	public Date getDueDate() {
		return dueDate;
	}
	
	public void setDueDate(Date dueDate) {
		// Keeps the caller's Date object itself, so changing it later also changes this item.
		this.dueDate = dueDate;
	}
	
	public String getNumRenewals() {
		return numRenewals;
	}
	
	public void setNumRenewals(String numRenewals){
		this.numRenewals = String.valueOf(Helper.stripHTMLFromString(numRenewals));
	}
	
	public boolean isRenewable() {
		return renewable;
	}
	
	public void setRenewable(boolean renewable) {
		this.renewable = renewable;
	}
	
	public String getRenewName() {
		return renewName;
	}
	
	public void setRenewName(String renewName) {
		this.renewName = renewName;
	}
	
	public String getExemplInfo() {
		return exemplInfo;
	}
	
	public void setExemplInfo(String exemplInfo){
		this.exemplInfo = String.valueOf(Helper.stripHTMLFromString(exemplInfo));
	}

	public boolean isLLRequest() {
		return isLLRequest;
	}

	public void setLLRequest(boolean LLRequest) {
		// The flag is included in both equals and hashCode, so two otherwise identical items
		// differ when only this flag differs.
		isLLRequest = LLRequest;
	}

	@Override
	public boolean equals(Object o){
	    if (this == o) return true;
	    if (o == null || getClass() != o.getClass()) return false;
	    
	    // The two boolean flags are compared first because they are cheap; each of the seven
	    // nullable fields after them counts as equal when both sides are null or equals holds.
	    IssuedItem that = (IssuedItem)o;
	    
	    //if any of the elements is not equal, return false.
	    if(this.isRenewable() != that.isRenewable()){ return false; }
	    if(this.isLLRequest() != that.isLLRequest()){ return false; }
	    if(this.getBarcode() != null ? 
	    		           !this.getBarcode().equals(that.getBarcode()) : 
	    		            that.getBarcode() != null){ return false; }
	     if(this.getTitleVolRef() != null ? 
	    		          !this.getTitleVolRef().equals(that.getTitleVolRef()) : 
	    		           that.getTitleVolRef() != null){ return false; }
	     if(this.getAuthor() != null ? 
	    		           !this.getAuthor().equals(that.getAuthor()) : 
	    		            that.getAuthor() != null){ return false; }
	     if(this.getDueDate() != null ? 
	    		           !this.getDueDate().equals(that.getDueDate()) : 
	    		            that.getDueDate() != null){ return false; }
	     if(this.getNumRenewals() != null ? 
	    		           !this.getNumRenewals().equals(that.getNumRenewals()) : 
	    		            that.getNumRenewals() != null){ return false; }
	     if(this.getRenewName() != null ? 
	    		           !this.getRenewName().equals(that.getRenewName()) : 
	    		            that.getRenewName() != null){ return false; }
	     if(this.getExemplInfo() != null ? 
	    		           !this.getExemplInfo().equals(that.getExemplInfo()) : 
	    		            that.getExemplInfo() != null){ return false; }

	    // Reached only when both flags and all seven nullable fields agree.
	    return true;
	}

	@Override
	public int hashCode(){
		int result;
		result = (this.getBarcode() != null ? this.getBarcode().hashCode() : 0);
		result = 31 * result + (this.getTitleVolRef() != null ? this.getTitleVolRef().hashCode() : 0);
		result = 31 * result + (this.getAuthor() != null ? this.getAuthor().hashCode() : 0);
		result = 31 * result + (this.getDueDate() != null ? this.getDueDate().hashCode() : 0);
		result = 31 * result + (this.getNumRenewals() != null ? this.getNumRenewals().hashCode() : 0);
		// A boolean counts as 1 or 0 at its place in the chain; for example, with every object
		// field null, renewable true and isLLRequest false, the result runs 1, 31, 961, 29791.
		result = 31 * result + (this.isRenewable() ? 1 : 0);
		result = 31 * result + (this.getRenewName() != null ? this.getRenewName().hashCode() : 0);
		result = 31 * result + (this.getExemplInfo() != null ? this.getExemplInfo().hashCode() : 0);
		result = 31 * result + (this.isLLRequest() ? 1 : 0);
		return result;
	}	
}
