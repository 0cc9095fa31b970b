package com.lorlatro.money.calculators;

/**	Class for Exceptions thrown by Calculators. */
public class CalculatorException extends Exception {

	public CalculatorException() {
		super();
	}

	/**
	 * The message reaches callers unchanged through getMessage.
	 */
	public CalculatorException(String s) {
		super(s);
	}
}
