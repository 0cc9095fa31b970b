package com.lorlatro.money.util;

/**
 * This exception is thrown when malformed HTML is encountered.
 */
public class MalformedHTMLException
  extends Exception
{
  public String Reason;
  /**
   * Constructors are package-private, so only this package can create the exception.
   */
  MalformedHTMLException() { super(); }
  MalformedHTMLException(String reason)
    { super(reason);
    }
}
