package com.lorlatro.money.calculators;

public class AnnuityCalculator extends Calculator {

	float p;	//payment
	double i;	//interest rate (10% interest compunded annually would be .10)
	int f;		//frequency of compounding (12 if compounded monthly)
	float t;	//number of years
	double A;	//account balance (output of calculation)
	double matched, totalReturn;

	public AnnuityCalculator(float p, float i_perc, int f, float t, float matched_perc) {
		this.p = p;
		i = (i_perc / 100.0);
		this.f = f;
		this.t = t;
		matched = (matched_perc / 100.0);
	}

	public void calculate() throws CalculatorException {
		// An annuity is a series of fixed amounts of money paid periodically
		if (p < 0 || i < 0 || f <  1 || t < 0 || matched < 0) {
			throw new CalculatorException("You have entered an invalid number.");
		} else {
			double adjInt = i / f;
			// The zero-rate branch avoids dividing by zero. Otherwise this is the compounded sum
			// of f*t equal payments.
			A = (adjInt == 0) ? p * f * t : p*( ( Math.pow((1 + adjInt), (f * t)) - 1) / adjInt );
			totalReturn = A  * (1 + matched);
		}
	}

	public float calcYearsUntilGoal(long goal) throws CalculatorException {
		if(p <= 0)
			throw new CalculatorException("Your payment should be greater than zero.");
		if(i < 0 || f < 1 || matched < 0)
			throw new CalculatorException("You have entered an invalid number. Please make sure that all entries are greater than zero.");
		// Matched contributions multiply the balance, so the goal before matching is smaller. The
		// result is kept as a whole long.
		if(matched > 0)
			goal /= (1 + matched);
		double adjInt = i / f;
		// With no interest, years are the goal divided by yearly payments.
		if (adjInt == 0) return goal / (p * f);

		// This is the inverse of the formula in calculate.
		double tmp = Math.log((1 + ((double)goal * adjInt / (double)p)));
		tmp /= Math.log((1 + adjInt));
		tmp /= f;
		return((float)tmp);
	}

	public long getTotalReturn() {
		return((long)totalReturn);
	}
}
