/*
 * Serializable value object for three account amounts kept as display strings, with equals and
 * hashCode defined over all three fields.
 */
package de.ralrorix.catalog.account.model;

import java.io.Serializable;

public class AccountStatus implements Serializable{

	/**
	 * Java serialization checks this value, so changing it makes previously stored instances fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -219205455415565847L;
	/**
	 * All three amounts start as the same non-null placeholder text, so an unset status still has
	 * something to show and equals any other fresh instance.
	 */
	private String _amountTotal = "\u2014";
	private String _amountPaid = "\u2014";
	private String _amountOutstanding = "\u2014";

	/**
	 * @return The amountTotal
	 */
	public String getAmountTotal() {
		return _amountTotal;
	}
	
	/**
	 * @param amountTotal The amountTotal to set
	 */
	public void setAmountTotal(String amountTotal) {
		_amountTotal = amountTotal;
	}
	
	/**
	 * @return The amountPaid
	 */
	public String getAmountPaid() {
		return _amountPaid;
	}
	
	/**
	 * @param amountPaid The amountPaid to set
	 */
	public void setAmountPaid(String amountPaid) {
		_amountPaid = amountPaid;
	}
	
	/**
	 * @return The amountOutstanding
	 */
	public String getAmountOutstanding() {
		return _amountOutstanding;
	}
	
	/**
	 * @param amountOutstanding The amountOutstanding to set
	 */
	public void setAmountOutstanding(String amountOutstanding) {
		_amountOutstanding = amountOutstanding;
	}
	
	@Override
	public boolean equals(Object o){
		if (this == o) return true;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// AccountStatus.
		if (o == null || getClass() != o.getClass()) return false;
		
		AccountStatus that = (AccountStatus)o;
		
		//if any of the elements is not equal, return false.
		if(this.getAmountTotal() != null ? 
				!this.getAmountTotal().equals(that.getAmountTotal()) : 
				that.getAmountTotal() != null){ 
			return false; 
		}
		
		if(this.getAmountPaid() != null ? 
				!this.getAmountPaid().equals(that.getAmountPaid()) :
				that.getAmountPaid() != null){ 
			return false; 
		}

		if(this.getAmountOutstanding() != null ? 
				!this.getAmountOutstanding().equals(that.getAmountOutstanding()) :
				that.getAmountOutstanding() != null){
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode(){
		int result;
		
		// Chains the three fields with multiplier 31, counting null as 0; for example, total "a"
		// (hash 97) with the other two null gives 97 → 3007 → 93217.
		result = (this.getAmountTotal() != null ? this.getAmountTotal().hashCode() : 0);
		result = 31 * result + (this.getAmountPaid() != null ? this.getAmountPaid().hashCode() : 0);
		result = 31 * result + (this.getAmountOutstanding() != null ? this.getAmountOutstanding().hashCode() : 0);
		
		return result;
	}
}
