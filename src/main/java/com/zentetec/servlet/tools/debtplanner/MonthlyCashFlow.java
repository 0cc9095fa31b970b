package com.zentetec.servlet.tools.debtplanner;

/**
 * One month's figures for a single debt; code in the same package reads the fields directly.
 */
public class MonthlyCashFlow {
  int _monthFromStart;
  double _amtPaid;    // amount paid per month on this account
  double _amtOwed;    // amount owed per month on this account
  double _minMonPaym; // minimum monthly payment required on this accnt.

  public double getAmtOwed(){return _amtOwed;}
  public double getAmtPaid(){return _amtPaid;}
  public double getMinMonPaym(){return _minMonPaym;}
  public int getMonthFromStart(){return _monthFromStart;}

  public String toString(){
    // Amounts are truncated to whole units, e.g. 99.99 prints as 99.
    return "monthFromStart:" + _monthFromStart +
         "\t amtPaid:"     + (long)_amtPaid +
         "\t amtOwed:"     + (long)_amtOwed +
         "\t minMonPaym:"  + (long)_minMonPaym;
  }
}
