package com.lorlatro.money.calculators;

public class AnnuityCalc extends Calculator {

	float p;	//payment
	double i;	//interest rate (10% interest compunded annually would be .10)
	int f;		//frequency of compounding (12 if compounded monthly)
	float t;	//number of years
	double A;	//account balance (output of calculation)
	double matched, totalReturn;

	/** Create a new Annuity calculator.
	 *
	 *	@param p Payment per compounding period.
	 *	@param i_perc Interest rate in percentage. Real interest rate is equal to i_perc / 100.
	 *	@param f Frequency of compounding (1=annual, 4=quarterly, 12=monthly, etc.)
	 *	@param t Number of years to plan ahead.
	 *	@param matched_perc Percentage of matched payment. Real matched percentage is equal to matched_perc / 100.
	 */
	public AnnuityCalc(float p, float i_perc, int f, float t, float matched_perc) {
		this.p = p;
		i = (i_perc / 100.0);
		this.f = f;
		this.t = t;
		matched = (matched_perc / 100.0);
	}

	/** Calculate Annuity.
	 *
	 *	@see Calculator#calculate
	 */
	public void calculate() throws CalculatorException {
		if (p < 0 || i < 0 || f <  1 || t < 0 || matched < 0) {
			throw new CalculatorException("You have entered an invalid number.");
		} else {
			double adjInt = i / f;
			// Future value of an ordinary annuity. A zero rate would divide by zero, so it falls
			// back to payment times number of payments. Example: p=100, i=0.12, f=12, t=1 gives
			// adjInt=0.01 and A = 100 * ((1.01^12 - 1) / 0.01) ≈ 1268.25.
			A = (adjInt == 0) ? p * f * t : p*( ( Math.pow((1 + adjInt), (f * t)) - 1) / adjInt );
			totalReturn = A  * (1 + matched);
		}
	}

	/** Calculate number of years until goal is achieved.
	 *
	 *	@param goal Goal in the future.
	 */
	public float calcYearsUntilGoal(long goal) throws CalculatorException {
		if(p <= 0)
			throw new CalculatorException("Your payment should be greater than zero.");
		if(i < 0 || f < 1 || matched < 0)
			throw new CalculatorException("You have entered an invalid number. Please make sure that all entries are greater than zero.");
		// Matching scales the balance by (1 + matched), so the goal is scaled down first. The
		// compound division narrows the result back to a whole long.
		if(matched > 0)
			goal /= (1 + matched);
		double adjInt = i / f;
		if (adjInt == 0) return goal / (p * f);

		// Solves the formula in calculate for t: ln(1 + goal*adjInt/p) / ln(1 + adjInt) gives
		// periods, and dividing by f gives years.
		double tmp = Math.log((1 + ((double)goal * adjInt / (double)p)));
		tmp /= Math.log((1 + adjInt));
		tmp /= f;
		return((float)tmp);
	}

	/** Return result of calculation.
	 *
	 *	@return Adjusted account balance considering matched payments.
	 */
	public long getTotalReturn() {
		// The cast truncates toward zero, dropping cents.
		return((long)totalReturn);
	}
}
