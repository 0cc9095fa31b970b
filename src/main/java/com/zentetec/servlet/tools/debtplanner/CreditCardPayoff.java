package com.zentetec.servlet.tools.debtplanner;

/** Credit card payoff calculator */
public class CreditCardPayoff {
	
	 
	/** Payment source (credit card)
	 */
	protected DebtItem card = null;
	
	/** Number of months credit card will be paid off
	 */
	protected int monthsToPay = 0;


	/** Constructor
	 */
	 public
	 CreditCardPayoff(double amtOwed, double intRate, double monthlyPaym) {
		// The item's starting minimum is the fixed payment itself, so the percentage and floor
		// rules in DebtItem work from it.
		card = new DebtItem("card1", "card1", amtOwed, intRate, monthlyPaym);
	 }


	public void
	 reset() {
		 card.reset();
		 monthsToPay = 0;
	 }

    /**
     * 
     * @param monthlyPaym
     * @return true if the amount owed goes down after the first month
     */
    public boolean
     payOff(double monthlyPaym) {
		// check that the balance goes down after the first month
		double amtOwed = card.getAmtOwed();
		// The first month is run apart from the loop so the balance can be compared before and
		// after one payment and one month of interest.
		card.makePaym(monthlyPaym); 

		card.rollMonth();
		// If one month does not lower the balance, no later month will at this payment, and the
		// loop below would never end.
		if (card.getAmtOwed() >= amtOwed) return false;
		// The month just run counts as the first.
		monthsToPay = 1;
		while (card.getAmtOwed() > 0) {
			card.makePaym(monthlyPaym);
			card.rollMonth();
			monthsToPay++;
		}
		return true;
    }
    
	/** @return total amount paid over length of paying debt
	 */
   	public double
	 getAmountPaid() {
		return card.getAmtPaid();	 	
	}
	
	/** @return total months to pay debt
	 */
    public int
     getMonthsToPay() {
    	return monthsToPay;
	}

}
