package com.lorlatro.money.calculators;

import java.util.Date;

public class Deposit {
	Date startDate;
	Date endDate; // may be before startDate
	double amount;
	
	double term;
	
	public Deposit(Date startDate, Date endDate, double amount) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.amount = amount;
		// An end date before the start date gives a term of 0. A null date throws
		// NullPointerException.
		if (this.endDate.before(this.startDate)) {
			term = 0.0;
		} else {
			// approximate term in years
			term =  (endDate.getYear() - startDate.getYear())  + 
			((endDate.getMonth() - startDate.getMonth()) / 12.0) +
			(endDate.getDate()  - startDate.getDate() ) / 365.0;
		}	
	}

	/**
	 * Gets the startDate attribute of the Deposit object
	 *
	 * @return  The startDate value
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Gets the endDate attribute of the Deposit object
	 *
	 * @return  The endDate value
	 */
	public Date getEndDate() {
		return endDate;
	}
	
	
	/**
	 * Gets the amount attribute of the Deposit object
	 *
	 * @return  The amount value
	 */
	public float getAmount() {
		return (float)amount;
	}
}
