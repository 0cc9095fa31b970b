package com.lorlatro.money.calculators;

/**
 * Compares the summed monthly payments with income as a percentage and maps the result to a status
 * message.
 */
public class DebtDepthCalculator extends Calculator {
	float income;
	int ageGroup;
	float paym[];
	float totalPaym;
	float ratio_perc;
	String status="";

	/**
	 * Constructor.
	 * @param annualIncome Annual income.
	 * @param ageCategory Age category.
	 * @param payments Array of monthly payments, none of which may be less than zero
	 */
	public DebtDepthCalculator(float annualIncome,
			                   int ageCategory, float[] payments) {
		income = annualIncome;
		ageGroup = ageCategory;
		paym = payments;
	}

	public float getPercentRatio() {
		return ratio_perc;
	}
	
	public String getPercentRatioAsString() {
		return String.valueOf(ratio_perc);
	}
	
	public String getStatus() {
		return status;
	}

	public float getTotalPayments() {
		return totalPaym;
	}

	/**
	 * Compute debt-depth based on initial data.
	 * @throws CalculatorException Bad or missing values.
	 */
	public void calculate() throws CalculatorException  {

		if (income <= 0)
			throw new CalculatorException("Invalid number. Please enter income that is greater than zero.");
		// 0 means no age group was chosen. Every group except 1 and 3 gets the stricter
		// thresholds.
		if (ageGroup == 0)
			throw new CalculatorException("Age not specified.");
		totalPaym = 0;
		for (int i=0; i < paym.length; i++) {
			if (paym[i] < 0) {
				throw new CalculatorException("Invalid number. Monthly payment cannot be less than zero.");
			}
			totalPaym += paym[i];			
		}
				
		// For example, payments of 100 and 200 against an income of 3000 give 10.0.
		ratio_perc = (totalPaym / income) * 100;

		// age groups 1 and 3 tolerate a higher ratio
		if (ageGroup == 1
		     || ageGroup == 3) {
			// The bounds are inclusive: exactly 15 still counts as fine.
			if (ratio_perc <= 15) {
				status = "You're doing fine.";
			} else if (ratio_perc <= 20) {
				status = "Watch it.";		
			} else {
				status = "You're in trouble.";
			}
		} else {
			if (ratio_perc <= 10) {
				status = "You're doing fine.";
			} else if (ratio_perc <= 15) {
				status = "Watch it.";		
			} else {
				status = "You're in trouble.";
			}
		}
	}
}
