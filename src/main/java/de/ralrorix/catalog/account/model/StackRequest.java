/*
 * Serializable record of one stack request: barcode, title and volume reference, author,
 * date-time, exception code, pickup point and two status strings. String setters clean their input
 * through Helper.stripHTMLFromString and String.valueOf. equals decides whether two records are
 * the same request from five identifying fields. hasStackRequestChangedStatusinComparisonToOld
 * builds on that to spot when a request has left the "stackinprogress" state.
 */
package de.ralrorix.catalog.account.model;

import de.ralrorix.catalog.helper.Helper;

import java.io.Serializable;
import java.util.Date;

public class StackRequest implements Serializable {

    private static final long serialVersionUID = 8236239077366252734L;

    private String mBarcode;
    private String mTitleVolRef;
    private String mAuthor;
    private Date mDateTime;
    private String mExceptCode;
    private String mPickupPoint;
    private String mStatus;
    /**
     * Holds the value that the status-change check compares against "stackinprogress".
     */
    private String mStackRequestStatus;

    public String getBarcode() {
        return mBarcode;
    }

    public void setBarcode(String barcode) {
        this.mBarcode = String.valueOf(Helper.stripHTMLFromString(barcode));
    }

    public String getTitleVolRef() {
        return mTitleVolRef;
    }

    public void setTitleVolRef(String titleVolRef) {
        this.mTitleVolRef = String.valueOf(Helper.stripHTMLFromString(titleVolRef));
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        this.mAuthor = String.valueOf(Helper.stripHTMLFromString(author));
    }

    public Date getDateTime() {
        return mDateTime;
    }

    public void setDateTime(Date dateTime) {
        this.mDateTime = dateTime;
    }

    public String getExceptCode() {
        return mExceptCode;
    }

    public void setExceptCode(String exceptCode) {
        this.mExceptCode = String.valueOf(Helper.stripHTMLFromString(exceptCode));
    }

    public String getPickupPoint() {
        return mPickupPoint;
    }

    public void setPickupPoint(String pickupPoint) {
        this.mPickupPoint = String.valueOf(Helper.stripHTMLFromString(pickupPoint));
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = String.valueOf(Helper.stripHTMLFromString(status));
    }

    public String getStackRequestStatus() {
        return mStackRequestStatus;
    }

    public void setStackRequestStatus(String stackRequestStatus) {
        this.mStackRequestStatus = String.valueOf(Helper.stripHTMLFromString(stackRequestStatus));
    }


    /**
     * This overloads rather than overrides equals(Object), so it runs only when the argument's
     * static type is StackRequest, and hashCode is not redefined. It compares barcode,
     * title/volume reference, author, date-time and pickup point, and ignores exception code and
     * both status fields. The five fields on this object must be non-null, because equals is
     * called on them directly.
     */
    public boolean equals(StackRequest request) {
        if (!mBarcode.equals(request.mBarcode)) return false;
        if (!mTitleVolRef.equals(request.mTitleVolRef)) return false;
        if (!mAuthor.equals(request.mAuthor)) return false;
        if (!mDateTime.equals(request.mDateTime)) return false;
        return mPickupPoint.equals(request.mPickupPoint);
    }

    /**
     * True only when both records are the same request by the check above, the old status is
     * "stackinprogress", and the new status is any other value. For example, old "stackinprogress"
     * and new "ready" give true. Both stack request status fields must be non-null.
     */
    public boolean hasStackRequestChangedStatusinComparisonToOld(StackRequest oldRequest) {
        return equals(oldRequest) && oldRequest.mStackRequestStatus.equals("stackinprogress")
                && oldRequest.mStackRequestStatus.equals("stackinprogress")
                && !mStackRequestStatus.equals("stackinprogress");
    }
}
