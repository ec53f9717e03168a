/*
 * Serializable holder for a member's card data: number, last-borrowed date, card expiry date and
 * card status. Setters store values unchanged. Only getCardStatus alters a value on the way out,
 * and equals and hashCode read through the getters, so they see that altered value.
 */
package de.ralrorix.catalog.account.model;

import java.io.Serializable;
import java.util.Date;

public class MemberInformation implements Serializable {
    private static final long serialVersionUID = 6663263788181965001L;
    private String number;
    private Date lastBorrowed;
    private Date cardExpiryDate;
    private String cardStatus;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getLastBorrowed() {
        return lastBorrowed;
    }

    public void setLastBorrowed(Date lastBorrowed) {
        this.lastBorrowed = lastBorrowed;
    }

    public Date getCardExpiryDate() {
        return cardExpiryDate;
    }

    public void setCardExpiryDate(Date cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public String getCardStatus() {
        // A null status reads as the dash placeholder, so callers never get null from this getter.
        return cardStatus == null ? "—" : cardStatus;
    }

    public void setCardStatus(String cardStatus) {
        this.cardStatus = cardStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MemberInformation that = (MemberInformation) o;

        // Comparison goes through the getters, so a null card status and a stored dash compare
        // equal; the status check's null branch is never reached.
        return (getNumber() != null ? getNumber().equals(that.getNumber()) : that.getNumber() == null)
                && (getLastBorrowed() != null ? getLastBorrowed().equals(that.getLastBorrowed()) : that.getLastBorrowed() == null)
                && (getCardExpiryDate() != null ? getCardExpiryDate().equals(that.getCardExpiryDate()) : that.getCardExpiryDate() == null)
                && (getCardStatus() != null ? getCardStatus().equals(that.getCardStatus()) : that.getCardStatus() == null);

    }

    @Override
    public int hashCode() {
        // hashCode also uses the getters, so it agrees with equals on the placeholder status.
        int result = getNumber() != null ? getNumber().hashCode() : 0;
        result = 31 * result + (getLastBorrowed() != null ? getLastBorrowed().hashCode() : 0);
        result = 31 * result + (getCardExpiryDate() != null ? getCardExpiryDate().hashCode() : 0);
        result = 31 * result + (getCardStatus() != null ? getCardStatus().hashCode() : 0);
        return result;
    }
}
