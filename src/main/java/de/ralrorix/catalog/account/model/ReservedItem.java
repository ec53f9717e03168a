/*
 * Serializable record of one reserved item: position, barcode, title, author, reserve date, a
 * delete name and value pair, and a deletable flag. Each string setter cleans its input through
 * Helper.stripHTMLFromString and String.valueOf, while the date and flag are stored unchanged.
 * equals and hashCode both cover all eight fields, so matching items must agree on every one.
 */
package de.ralrorix.catalog.account.model;

import de.ralrorix.catalog.helper.Helper;

import java.io.Serializable;
import java.util.Date;

public class ReservedItem implements Serializable {
    private static final long serialVersionUID = -8955422500213423141L;

    /**
     * Position is kept as text, as received, not as a number.
     */
    private String mPos;
    private String mBarcode;
    private String mTitle;
    private String mAuthor;
    private Date mReserveDate;
    private String mDeleteName;
    private String mDeleteValue;
    /**
     * Stays false until setDeleteable is called, so a freshly built item reads as not deletable.
     */
    private boolean mDeleteable;

    public String getPos() {
        return mPos;
    }

    public void setPos(String pos) {
        // Stores the cleaned text rather than the raw argument.
        this.mPos = String.valueOf(Helper.stripHTMLFromString(pos));
    }

    public String getBarcode() {
        return mBarcode;
    }

    public void setBarcode(String barcode) {
        this.mBarcode = String.valueOf(Helper.stripHTMLFromString(barcode));
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = String.valueOf(Helper.stripHTMLFromString(title));
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        this.mAuthor = String.valueOf(Helper.stripHTMLFromString(author));
    }

    public Date getReserveDate() {
        return mReserveDate;
    }

    public void setReserveDate(Date mReserveDate) {
        // The Date reference is stored as passed and is not copied.
        this.mReserveDate = mReserveDate;
    }

    public String getDeleteName() {
        return mDeleteName;
    }

    public void setDeleteName(String deleteName) {
        this.mDeleteName = String.valueOf(Helper.stripHTMLFromString(deleteName));
    }

    public String getDeleteValue() {
        return mDeleteValue;
    }

    public void setDeleteValue(String deleteValue) {
        this.mDeleteValue = String.valueOf(Helper.stripHTMLFromString(deleteValue));
    }

    public boolean isDeleteable() {
        return mDeleteable;
    }

    public void setDeleteable(boolean deleteable) {
        this.mDeleteable = deleteable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReservedItem that = (ReservedItem) o;

        // The boolean is checked first, then the seven object fields null-safely; two nulls count
        // as equal.
        return (mDeleteable == that.mDeleteable
                && (mPos != null ? mPos.equals(that.mPos) : that.mPos == null)
                && (mBarcode != null ? mBarcode.equals(that.mBarcode) : that.mBarcode == null)
                && (mTitle != null ? mTitle.equals(that.mTitle) : that.mTitle == null)
                && (mAuthor != null ? mAuthor.equals(that.mAuthor) : that.mAuthor == null)
                && (mReserveDate != null ? mReserveDate.equals(that.mReserveDate) : that.mReserveDate == null)
                && (mDeleteName != null ? mDeleteName.equals(that.mDeleteName) : that.mDeleteName == null)
                && (mDeleteValue != null ? mDeleteValue.equals(that.mDeleteValue) : that.mDeleteValue == null));
    }

    @Override
    public int hashCode() {
        // The fields are folded in the same set as equals, which keeps equal items hashing alike.
        int result = mPos != null ? mPos.hashCode() : 0;
        result = 31 * result + (mBarcode != null ? mBarcode.hashCode() : 0);
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mAuthor != null ? mAuthor.hashCode() : 0);
        result = 31 * result + (mReserveDate != null ? mReserveDate.hashCode() : 0);
        result = 31 * result + (mDeleteName != null ? mDeleteName.hashCode() : 0);
        result = 31 * result + (mDeleteValue != null ? mDeleteValue.hashCode() : 0);
        // The flag adds 1 or 0 last; with every object field null and the flag true, all earlier
        // steps give 0 and the result is 31 * 0 + 1 = 1.
        result = 31 * result + (mDeleteable ? 1 : 0);
        return result;
    }
}
