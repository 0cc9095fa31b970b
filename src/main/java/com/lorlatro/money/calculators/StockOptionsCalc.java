package com.lorlatro.money.calculators;

import java.util.Date;

/**
 * The calculator helps to decide under which strategy a given stock option
 * package should be cashed in - whether it should be exercised right away,
 * then the shares sold, the option exercise deferred until the expiration
 * date, or the shares sold at the exercise date.
 * 
 */
public class StockOptionsCalc { 

    /**
     * 	Stock option exercise strategy.
     *	Exercise the options and hold the shares until the share sale date.
     */
    public final static int EXERCISE_HOLD = 0;

    /**
     * 	Stock option exercise strategy.
     * Defer the options exercise until the option expiration date.
     */
	public final static int DEFER_EXERCISE = 1;

    /**
     * 	Stock option exercise strategy.
     * Exercise the option and sell the shares immediately.
     */
	public final static int EXERCISE_SELL = 2;


        // the analysis date
    Date analysisDate;

    Date cashInDate; // the date on which option package will be cashed in

    Date expirDate;  // the option package expiration date
    
    float curFMVPerSh;  // stock fair market value per share

    float curDivPerSh;  // current stock dividend per share

    double apprecRate;  // annual stock price appreciation rate

    double incTaxRate;  // income tax rate

    double capGainsTaxRate;  // capital gains tax rate

    double altInvAftTaxRate; // alternative investment tax rate

    long numOptions;  // number of stock options granted

    float grantPricePerSh;  // grant price per share

    double totalGrantPrice;  // total grant price to be paid per option package

    SOStrategyData exHold;  // data for exercise and hold strategy

    SOStrategyData deferEx;  // data for deferred exercise until expiration strategy

    SOStrategyData exSell;  // data for exercise and sell strategy


    /**
     *  Constructs the object and does input validation.
     *
     *         @param analysisDate 			date for strategy analysis
     *         @param cashInDate			date at which the options will be cashed in (if
     *                          <code>null</code>, then the cash in date is assumed to
     *                          be the option expiration date).
     *	@param expirDate			date at which the options expire
     *	@param curFMVPerSh			current (by analysis date) stock quotes, $/share
     *	@param curDivPerSh			current dividend, $/share
     *	@param apprecRate_perc		percent annual rate of stock value yearly appreciation
     *	@param incTaxRate_perc		percent income tax rate
     *	@param capGainsTaxRate_perc	percent capital gains tax rate
     *	@param altInvAftTaxRate_perc  after tax appreciation rate of an
     *								alternative investment (that can become available at
     * 								the stock sale date)	
     *	@param numOptions			number of options in the package
     *	@param grantPricePerSh		scheduled Grant Price per share, $/share
     */
	public StockOptionsCalc (Date analysisDate, Date cashInDate, Date expirDate,
		float curFMVPerSh,
		float curDivPerSh,
		float apprecRate_perc,
		float incTaxRate_perc,
		float capGainsTaxRate_perc,
		float altInvAftTaxRate_perc,
		long numOptions,
		float grantPricePerSh) throws CalculatorException {
            
		// The appreciation rate is not range-checked and may be negative.
		if (curFMVPerSh <= 0)
			throw new CalculatorException ("Current market value of stock " +
				"per share should be greater than zero.");

		if (grantPricePerSh <= 0)
			throw new CalculatorException ("Grant price per share should be " +
				"greater than zero.");

		if (curDivPerSh < 0)
			throw new CalculatorException ("Dividend cannot be negative.");

		if (incTaxRate_perc > 100 || incTaxRate_perc < 0)
			throw new CalculatorException ("Income tax rate cannot be less than " +
				"zero or greater than 100 percent.");
            
		if (capGainsTaxRate_perc < 0 || capGainsTaxRate_perc > 100)
			throw new CalculatorException ("Capital gains tax rate cannot " +
				"be less than zero or greater than 100 percent.");

		// Must be positive because calculate divides by the daily alternative rate when
		// accumulating dividends.
		if (altInvAftTaxRate_perc <= 0)
               throw new CalculatorException ("Alternative investment after-tax rate of return " +
				"should be greater than zero.");

		if (numOptions <= 0)
			throw new CalculatorException ("Number of options should be greater " +
				"than zero.");

		// Replaced before the date checks, so a missing cash-in date is checked as the expiration
		// date. expirDate must not be null. Equal dates pass because before() is strict.
		if (cashInDate == null)
			cashInDate = expirDate;

		if (expirDate.before (analysisDate))
			throw new CalculatorException ("Invalid entry. The analysis date " +
				"cannot be later than the option expiration date.");

		if (expirDate.before (cashInDate))
			throw new CalculatorException ("Invalid entry. The date you cash in " +
				"cannot be later than the the option expiration date.");

		if (cashInDate.before (analysisDate))
			throw new CalculatorException ("Invalid entry. Analysis date cannot " +
				"be later than the date when you cash in.");

		this.analysisDate = analysisDate;
		this.cashInDate = cashInDate;
		this.expirDate = expirDate;
		this.curFMVPerSh = curFMVPerSh;
		this.curDivPerSh = curDivPerSh;
		// Percent inputs are stored as fractions. setApprecRate takes a fraction and
		// setApprecRatePerc takes a percent.
		this.apprecRate = apprecRate_perc / 100.d;
            this.incTaxRate = incTaxRate_perc / 100.d;
            this.capGainsTaxRate = capGainsTaxRate_perc / 100.d;
            this.altInvAftTaxRate = altInvAftTaxRate_perc / 100.d;
		this.numOptions = numOptions;
		this.grantPricePerSh = grantPricePerSh;

	} // StockOptionsCalc constructor
	
	
    /**
     *  Calculates various stock options exercise strategies.
     */
    public void calculate () {

		exHold = new SOStrategyData (); 
		deferEx = new SOStrategyData (); 
		exSell = new SOStrategyData (); 

		// Negative so that it adds into proceeds as a payment. For example, 1000 options at 12.50
		// give -12500.
		totalGrantPrice = -(numOptions * grantPricePerSh);

		// exercise and hold calculations
		exHold.exDate = analysisDate;
		exHold.saleDate = cashInDate;

		// Days from the analysis date to the cash-in date, approximated by getTermDays.
		int holdDays = getTermDays (exHold.saleDate, exHold.exDate);

		exHold.shFMVAtEx = curFMVPerSh;
		exHold.totalFMVAtEx = exHold.shFMVAtEx * numOptions;
		exHold.incomeAtEx = exHold.totalFMVAtEx + totalGrantPrice;

		// Options below the grant price create no exercise income and so no tax at exercise.
		if (exHold.incomeAtEx < 0.0d)
			exHold.incomeAtEx = 0.0d;

		exHold.taxDueAtEx = -(exHold.incomeAtEx * incTaxRate);

		// Daily compounding at apprecRate/365. A 10% rate over 365 days gives a factor of about
		// 1.1052.
		exHold.shFMVAtSale = curFMVPerSh * Math.pow(1.0d+apprecRate/365.d, holdDays);
		exHold.grossProceeds = exHold.shFMVAtSale * numOptions;

		// The basis is the market value at exercise. The taxable amount is therefore only the gain
		// after exercise.
		exHold.taxBasis = -(numOptions * exHold.shFMVAtEx);
		exHold.taxableIncome = exHold.grossProceeds + exHold.taxBasis;

		// The capital gains rate applies only above 365 days. Exactly 365 days is taxed as income.
		if (holdDays > 365) { // capital gains tax
        	exHold.taxDueAtSale = -(exHold.taxableIncome * capGainsTaxRate);
		} else { // income tax
        	    exHold.taxDueAtSale = -(exHold.taxableIncome * incTaxRate);
		} // if

		exHold.netProceeds = exHold.grossProceeds + exHold.taxDueAtSale;

		// Earnings given up by paying the grant price at exercise instead of investing it at the
		// alternative rate. This value is negative like the price itself.
		exHold.costOfPayingGrantPrice = totalGrantPrice*Math.pow(1.d+altInvAftTaxRate/365,holdDays) -
			totalGrantPrice;

		exHold.costOfPayingTaxAtEx = exHold.taxDueAtEx*Math.pow(1.d+altInvAftTaxRate/365,holdDays) -
			exHold.taxDueAtEx;

		exHold.totalCostOfEx = totalGrantPrice + exHold.costOfPayingGrantPrice +
			exHold.taxDueAtEx + exHold.costOfPayingTaxAtEx;

		// Dividends net of income tax are spread into a daily payment p and accumulated as an
		// annuity of holdDays payments at the daily alternative rate. For example, a 1.00 yearly
		// dividend at 30% tax gives p = 0.7/365, about 0.0019.
		double adjInt = altInvAftTaxRate / 365.d;
		double p = curDivPerSh * (1-incTaxRate) / 365.d;
		double fv = p * ((Math.pow (1+adjInt, holdDays) - 1) / (adjInt));
		exHold.divFromExToSale = fv * numOptions;

		exHold.aftTaxProfit = exHold.netProceeds + exHold.totalCostOfEx +
			exHold.divFromExToSale;

		// end of exercise and hold
		
		// defer exercise
		deferEx.exDate = cashInDate; 
		deferEx.saleDate = cashInDate;

		// The price is projected to the cash-in date. Exercise and sale fall on the same day, so
		// there is no sale-side tax or holding cost.
		deferEx.shFMVAtEx = curFMVPerSh *
			Math.pow(1+apprecRate/365, getTermDays (deferEx.exDate, analysisDate));
		deferEx.totalFMVAtEx = deferEx.shFMVAtEx * numOptions;
		deferEx.incomeAtEx = deferEx.totalFMVAtEx + totalGrantPrice;

		if (deferEx.incomeAtEx < 0.0d)
			deferEx.incomeAtEx = 0.0d;

		deferEx.taxDueAtEx = -(deferEx.incomeAtEx * incTaxRate);

		deferEx.netProceeds = deferEx.totalFMVAtEx + deferEx.taxDueAtEx +
			totalGrantPrice;

		// Total value below the grant price plus tax means the options would not be exercised, so
		// the value is floored at zero.
		if (deferEx.netProceeds < 0.0d)
			deferEx.netProceeds = 0.0d;

		deferEx.aftTaxProfit = deferEx.netProceeds;
		// end of defer exercise
		
		// exercise and sell
		exSell.exDate = analysisDate;
		exSell.saleDate = analysisDate;

		exSell.shFMVAtEx = curFMVPerSh;
		exSell.totalFMVAtEx = exSell.shFMVAtEx * numOptions;
		exSell.incomeAtEx = exSell.totalFMVAtEx + totalGrantPrice;

		if (exSell.incomeAtEx < 0.0d)
			exSell.incomeAtEx = 0.0d;

		exSell.taxDueAtEx = -(exSell.incomeAtEx * incTaxRate);

		// Not floored at zero, so options below the grant price give a negative result here.
		exSell.netProceeds = exSell.totalFMVAtEx + exSell.taxDueAtEx +
			totalGrantPrice; 

		// Proceeds from selling at once earn the alternative rate until the cash-in date. This
		// makes all three strategies end on the same date.
		exSell.aftTaxEarnNetProceeds =
			exSell.netProceeds * Math.pow (1+altInvAftTaxRate/365,
				getTermDays (cashInDate, exSell.exDate)) -
			exSell.netProceeds;

		exSell.aftTaxProfit = exSell.netProceeds + exSell.aftTaxEarnNetProceeds;
		// end of exercise and sell	

	} // StockOptionsCalc calculate ()


    /**
     *  Returns data for <code>defer exercise</code> strategy.
     *
     *  @return data for <code>defer exercise</code> strategy
     */
    public SOStrategyData getDeferExStrategy ()	{
	  	
		// Null until calculate has run. The same holds for the other two getters.
		return deferEx;

	} // StockOptionsCalc getDeferExStrategy ()


    /**
     *  Returns data for <code>exercise and hold</code> strategy.
     *
     *  @return data for <code>exercise and hold</code> strategy
     */
    public SOStrategyData getExHoldStrategy ()	{
	  	
		return exHold;

	} // StockOptionsCalc getExHoldStrategy ()


    /**
     *  Returns data for <code>exercise and sell</code> strategy.
     *
     *  @return data for <code>exercise and sell</code> strategy
     */
    public SOStrategyData getExSellStrategy ()	{
	  	
		return exSell;

	} // StockOptionsCalc getExSellStrategy ()


    /**
     *  Utility method that calculates an approximate difference between two
     *  dates in days, counting 365 days per year and 30.4 days per month.
     *
     * @param endDate finish date
     * @param startDate   start date
     * @return difference between two dates in days
     */
	public static int getTermDays (Date endDate, Date startDate)
	   {
		// Arguments are end date then start date. The month part is truncated toward zero. Jan 31
		// to Mar 1 gives 60 - 30 = 30 days. Dec of one year to Jan of the next gives 365 - 334 =
		// 31 days.
		return ((endDate.getYear() - startDate.getYear()) * 365 +
			(int) ((endDate.getMonth() - startDate.getMonth()) * 30.4d) +
			(endDate.getDate() - startDate.getDate()));
	   }


    /**
     *  Sets stock yearly appreciation rate.
     *
     *  @param apprecRate stock yearly appreciation rate as a fraction
     */
	public void setApprecRate (double apprecRate) {
	  	
		// Takes effect at the next calculate and is not validated.
		this.apprecRate = apprecRate;

	} // StockOptionsCalc setApprecRate (double)


    /**
     *  Sets stock percent yearly appreciation rate.
     *
     *  @param apprecRatePerc stock percent yearly appreciation rate
     */
	public void setApprecRatePerc (double apprecRatePerc) {
	  	
		apprecRate = apprecRatePerc / 100.d;

	} // StockOptionsCalc setApprecRatePerc (double)


}
