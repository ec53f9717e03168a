/*
 * Holds one request record as a serializable value: reference, title, author, request date and
 * current status. Each string setter passes its input through Helper.stripHTMLFromString and then
 * String.valueOf before storing it, so stored text has been through that helper. The date is
 * stored as given. equals and hashCode cover all five fields, so two records match only when every
 * field matches.
 */
package de.ralrorix.catalog.account.model;

import de.ralrorix.catalog.helper.Helper;

import java.io.Serializable;
import java.util.Date;

public class LLRequest implements Serializable {
    private static final long serialVersionUID = -6200606463039733630L;

    private String mRef;
    private String mTitle;
    private String mAuthor;
    private Date mDateRequested;
    private String mCurrentStatus;

    public String getRef() {
        return mRef;
    }

    public void setRef(String ref) {
        // Getters return the cleaned value, not the raw input, so a value read back can differ
        // from the one passed in.
        this.mRef = String.valueOf(Helper.stripHTMLFromString(ref));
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

    public Date getDateRequested() {
        return mDateRequested;
    }

    public void setDateRequested(Date dateRequested) {
        // The Date reference is kept as passed, so later changes to that Date object show up here.
        this.mDateRequested = dateRequested;
    }

    public String getCurrentStatus() {
        return mCurrentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.mCurrentStatus = String.valueOf(Helper.stripHTMLFromString(currentStatus));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LLRequest llRequest = (LLRequest) o;

        // Each field is compared null-safely: two nulls count as equal, and a null never equals a
        // non-null value.
        return (mRef != null ? mRef.equals(llRequest.mRef) : llRequest.mRef == null)
                && (mTitle != null ? mTitle.equals(llRequest.mTitle) : llRequest.mTitle == null)
                && (mAuthor != null ? mAuthor.equals(llRequest.mAuthor) : llRequest.mAuthor == null)
                && (mDateRequested != null ? mDateRequested.equals(llRequest.mDateRequested) : llRequest.mDateRequested == null)
                && (mCurrentStatus != null ? mCurrentStatus.equals(llRequest.mCurrentStatus) : llRequest.mCurrentStatus == null);

    }

    @Override
    public int hashCode() {
        // The hash uses the same five fields as equals, so equal records hash alike; with every
        // field null each step gives 31 * 0 + 0 and the result is 0.
        int result = mRef != null ? mRef.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mAuthor != null ? mAuthor.hashCode() : 0);
        result = 31 * result + (mDateRequested != null ? mDateRequested.hashCode() : 0);
        result = 31 * result + (mCurrentStatus != null ? mCurrentStatus.hashCode() : 0);
        return result;
    }
}
