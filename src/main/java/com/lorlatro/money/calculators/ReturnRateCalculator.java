package com.lorlatro.money.calculators;

import java.util.Date;
import java.util.Vector;

/**
 * This calculator calculates effective annual return for an initial investment
 * (one time payment).
 * 
 */
public class ReturnRateCalculator extends Calculator
{
	/**
	 * The bisection in calculate starts at this rate and never searches below it. At -100% the
	 * compounded start amount is zero for any positive term.
	 */
	final int MIN_RATE = -1;       // min simple annual rate (-100%)
	final int MAX_RATE = 100;      // max simple annual rate (10000%)
	final double INIT_STEP = 1.0d; // initial rate increment step
	final double FINAL_STEP = 0.0001;    // final rate increment step 

	private Date startDate;       // initial investment date
	private Date endDate;         // final value calculation date
	private double term;              // investment term in years
	private double startAmount;       // initial investment amount
	private double endAmount;         // sum value at endDate
	private Vector deposits;       // additional Deposit objects
    private double rate;		  // output result

	/**
	 *  Constructs the object and does input validation.
	 *
	 *	@param startDate starting date
	 *	@param endDate ending date
	 *	@param startAmount starting amount
	 *	@param endAmount ending amount
	 *	@param deposits other deposits
	 */
	public ReturnRateCalculator (Date startDate, Date endDate,
		double startAmount, double endAmount, Vector deposits)
		throws CalculatorException 
	  {
		this.startDate = startDate;
		this.endDate = endDate;
		if (startAmount <= 0)
			throw new CalculatorException ("Invalid entry. The starting " +
				"value of your investment must be greater than zero.");
		this.startAmount = startAmount;
		this.endAmount = endAmount;
		if (endDate.before (startDate))
			throw new CalculatorException ("Invalid entry. The ending date of your " +
				"investment is earlier than the starting date");
		// Approximate term from calendar fields. Day and month differences may be negative and
		// reduce the year count. For example, Jan 15 of one year to Mar 10 of the next gives 1 +
		// 2/12 - 5/365, about 1.153 years.
		term = endDate.getYear () - startDate.getYear () +
			(endDate.getMonth () - startDate.getMonth ())/12.0 +
			(endDate.getDate () - startDate.getDate ())/365.0;
		this.deposits = deposits;
	  }

	/**
	 *  Returns rate as a percent.
	 *
	 *  @return rate as a percent
	 */
    public float getReturnRatePct ()
	   {
		return ( (float) rate*100 );
	   }


	/**
	 *  Returns total return as a percent.
	 *
	 *  @return total return as a percent
	 */
    public float getTotalReturnPct ()
	   {
		// Compounds the found annual rate over the whole term, so a 10% rate over 2 years gives
		// 21%.
		return ( (float) ((Math.pow (1+rate, term)-1) *100) );
	   }



	/**
	 *  Calculates return rate by stepping the rate up with ever finer steps
	 *  until the computed end amount matches the given one.
	 */
	public void calculate () throws CalculatorException
	   {
		double step = INIT_STEP; // increment value
		rate = MIN_RATE;

		double sum;

      sum = calcEndAmount (rate);
		// The rate climbs from -1 in steps of 1, 0.1, 0.01, 0.001 and 0.0001. Each overshoot steps
		// back and divides the step by ten. The result is the largest grid rate whose sum does not
		// exceed endAmount. If the sum at -1 already reaches endAmount, the rate stays -1.
		while ((sum < endAmount) && (step >= FINAL_STEP))	{
		
         rate += step;
         sum = calcEndAmount (rate);

			// Checked after each increase, so an endAmount that can't be reached this side of
			// MAX_RATE ends the search with an exception.
			if (rate > MAX_RATE)
			  throw new CalculatorException ("Your rate of return does " +
					"not fall into range acceptable for this calculator " +
					"(from -100% to 10,000%). Please check your entries and " +
                            "recalculate.");

         if (sum > endAmount)	{
            rate -= step;
            sum = calcEndAmount (rate);
            step /= 10;
			  }  // if
		} // while

	   }



	/**
	 *  Calculates the sum value at a given annual rate.
	 * 
	 *   @param intRate annual rate of return
	 *   @return result sum at given ending date
	 */
	public double calcEndAmount (double intRate)
	   {
		double sum = startAmount * Math.pow (1+intRate, term);
        
		if ((deposits == null) || (deposits.size () <= 0) )
			return sum;
			
		Deposit theDeposit = null;

		for (int i=0; i<deposits.size (); i++) {
			theDeposit = (Deposit) deposits.elementAt (i);
			// Deposits dated outside the start..end range add nothing. Each one compounds over its
			// own term.
			if (theDeposit.startDate.before (startDate)) continue;
			if (endDate.before (theDeposit.startDate)) continue;
			sum += theDeposit.amount * Math.pow (1+intRate, theDeposit.term);
			} // for

		return sum;

	   }


} // ReturnRateCalculator
