package com.lorlatro.money.calculators;

import java.util.Enumeration;
import java.util.Hashtable;

/** Abstract calculator. */
public abstract class Calculator implements Enumeration {

	/** Hashtable to store results. */
	protected Hashtable elements;

	/** Enumeration of the results, from the first element on. */
	private Enumeration results;

	public Calculator() {
		elements = new Hashtable();
	}

	/**
	 * Abstract function to carry out the actual calculations.
	 *
	 * @exception CalculatorException
	 */
	public abstract void calculate() throws CalculatorException;

	/**
	 * Method to return size of result.
	 *
	 * @return number of elements in result.
	 */
	public int howmany() {
		// Counts all results, regardless of how far enumeration has gone.
		return elements.size();
	}

	/**
	 * Method to test if there are any more elements in the result.
	 *
	 * @return boolean
	 */
	public boolean hasMoreElements() {
		// The enumeration is created on first use and never reset, so results can be walked only
		// once per calculator.
		if (results == null) results = elements.elements();
		return results.hasMoreElements();
	}

	/**
	 * Method to return next element in result.
	 *
	 * @return Object
	 */
	public Object nextElement() {
		if (results == null) results = elements.elements();
		return results.nextElement();
	}
}
