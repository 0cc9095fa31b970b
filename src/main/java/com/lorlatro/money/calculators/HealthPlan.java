package com.lorlatro.money.calculators;

import java.util.Vector;

public class HealthPlan extends Calculator {

	String factors[];
	int  count;						// Number of factors
	String name;					// Name of this health plan

	int weights[];		// Weights of factors
	int scores[];       // Scores of factors

	public HealthPlan(String factors[], int count, String name) {
		this.factors = factors;
		this.count = count;
		this.name = name;
	}

	/**
	 * Does nothing; the totals come from the two-argument overloads.
	 */
	public void calculate(){
	}

	/**
	 * Calculates the sum of products, each product of the corresponding
	 * elements of the two arrays.
	 * @return			   Sum of products.
	 * @param numbers      First factor.
	 * @param multipliers  Second factor.
	 */
	public int calculate(int[] numbers, int[] multipliers) {
		int sum = 0;
		// The loop runs over count, not the array lengths, so either array shorter than count
		// throws. For numbers {2,3}, multipliers {1,2} and count 2, the sum is 8.
		for (int i=0; i < count; i++) {
			sum += numbers[i] * multipliers[i];
		}
		return sum;
	}  // calculate

	/**
	 * Calculates the sum of products, each product of the corresponding
	 * elements of the two vectors.
	 * @return			   Sum of products.
	 * @param numbers      First factor.
	 * @param multipliers  Second factor.
	 */
	public int calculate(Vector numbers, Vector multipliers) {
		int sum = 0;
		// The length comes from numbers alone. multipliers must be at least as long, and both must
		// hold Integer elements, or a cast or index exception is thrown.
		for (int i=0; i < numbers.size(); i++) {
			sum +=  ((Integer)numbers.elementAt(i)).intValue()
			         * ((Integer)multipliers.elementAt(i)).intValue();
		}
		return sum;
	}  // calculate

	/**
	 * Sets the weights of factors.
	 * @param weights
	 */
	public void setWeights(int[] weights) {
		// The array reference is stored as given, so later changes the caller makes to it show up
		// here.
		this.weights = weights;
	}

	/**
	 * Gets the factor weights.
	 * @return		Weight factors.
	 */
	public int[] getWeights() {
		return this.weights;
	}

	/**
	 * Sets the scores for this health plan.
	 * @param scores
	 */
	public void setScores(int[] scores){
		this.scores = scores;
	}

	/**
	 * Gets the scores of this health plan.
	 * @return		All scores.
	 */
	public int[] getScores() {
		return this.scores;
	}

	/* 
	 *Gets the name of this health plan.
	 */
	public String getName() {
		return this.name;
	}
}
