/*
 * Holds one permanently loaned item's barcode, title, author and date received; the text setters
 * run their input through Helper.stripHTMLFromString and store the String.valueOf of the result.
 * It is Serializable so it can be passed or stored as a whole.
 */
package de.ralrorix.catalog.account.model;

import de.ralrorix.catalog.helper.Helper;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * @headline A model class to represent a permanent loan in a users book collection
 *
 */
public class PermaLoan implements Serializable {

	/**
	 * A fixed id keeps objects written earlier readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 2913837262537212042L;

	private String mBarcode;
	private String mTitle;
	private String mAuthor;
	private Date mDateReceived;

	public void setBarcode(String barcode)	 		{ mBarcode = String.valueOf(Helper.stripHTMLFromString(barcode)); }
	public void setTitle(String title)		 		{ mTitle = String.valueOf(Helper.stripHTMLFromString(title)); }
	public void setAuthor(String author)	 		{ mAuthor = String.valueOf(Helper.stripHTMLFromString(author)); }
	public void setDateReceived(Date dateReceived)	{ mDateReceived = dateReceived; }

	public String getTitle() 		{ return mTitle; }
	public String getAuthor() 		{ return mAuthor; }
	public Date getDateReceived() 	{ return mDateReceived; }
}
