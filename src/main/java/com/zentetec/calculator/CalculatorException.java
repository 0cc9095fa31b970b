package com.zentetec.calculator;

/**
 * CalculatorException is thrown by calculator classes to indicate an invalid input, bad calculation 
 * step, etc while the calculation is carried out in the calculate() method. In addition to the
 * error message, an optional errCode string can be given to indicate the type of error, so that
 * callers can handle the exception based on its value.
 * 
 */
public class CalculatorException extends Exception {
  /**
   * Null unless the two-argument constructor was used, so callers that branch on it must handle
   * null.
   */
  private String errCode;

  public CalculatorException() {
    super();
  }

  public CalculatorException(String s) {
    super(s);
  }

  /**
   * The error code comes first and the message second, which is the reverse of the usual
   * message-first order.
   */
  public CalculatorException(String errCode, String s) {
    super(s);
    this.errCode = errCode;
  }

  /**
   * Return errCode, a string indicating the type of exception raised.
   * 
   * @return
   */
  public String getErrCode() {
    return errCode;
  }
}
