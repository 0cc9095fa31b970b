package com.zentetec.calculator;

import java.util.Hashtable;

/**
 * This is the superclass for all calculator classes. It contains one member: elements.
 * elements is a Hashtable used for storing the input and output parameters of the financial
 * calculations.
 * 
 */
public abstract class Calculator {
  /**
   * Shared by getElements() and setElements(); calculate() reads its inputs from this table and
   * writes its results back into it.
   */
  protected Hashtable elements = new Hashtable();

  /**
   * Carry out the calculation. Store the results on the elements Hashtable.
   * 
   * @exception CalculatorException
   *              Whenever the calculation cannot be carried out (ex. wrong inputs, lack of input
   *              data, etc).
   * 
   */
  public abstract void calculate() throws CalculatorException;

  /**
   * Returns the live table, not a copy, so changes made by the caller also change this
   * calculator's inputs and results.
   */
  public Hashtable getElements() {
    return elements;
  }

  public void setElements(Hashtable elements) {
    this.elements = elements;
  }
}
