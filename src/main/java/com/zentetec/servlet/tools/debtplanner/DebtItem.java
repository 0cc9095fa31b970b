/*
 * Simulates one debt month by month for the payoff and plan calculators. Callers apply one or more
 * payments with makePaym or makeMinPaym, then call rollMonth, which adds interest, recomputes the
 * minimum payment and stores that month's MonthlyCashFlow record in the history. Each record
 * collects the month's payments until rollMonth files it. reset puts the working values back to
 * the constructor's inputs, and toMap formats the finished run for display.
 */
package com.zentetec.servlet.tools.debtplanner;

import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/** Debt item object
 */
public class
DebtItem {
  private String _id;
  private String _name;
  private double _initAmtOwed;
  private double _intRate;
  private double _initMinMonPaym;
  private double _amtOwed;  //temp variable
  private double _amtPaid;  //total paid
  private double _minMonPaym;  //temp variable
  private double _minMonPaymLimit;
  /**
   * Minimum payment as a percent of the initial balance, e.g. 25 owed on 1000 gives 2.5; rollMonth
   * applies it to each new balance.
   */
  private double _minMonPaymPct;
  /**
   * Number of rollMonth calls since reset; it is the month index stored in each history record.
   */
  private int _monthCount;
  /**
   * Stays -1 until the balance reaches zero, then holds the month count plus one at that time.
   */
  private int _firstMonthDebtFree;
  private Vector _allMonthData;  //list of MonthlyCashFlow objects
  /**
   * Record for the current month. makePaym or rollMonth creates it when needed, and rollMonth
   * files it and clears it.
   */
  private MonthlyCashFlow _monthData;

  public static final double DEF_MIN_MONTHLY_PAYM_LIMIT = 20.0;

  /*---------------------------------------------------------------------------
  // Constructor
  ---------------------------------------------------------------------------*/
  public
  DebtItem(String debtId, String name, double origAmtOwed, double intRate,
  			double origMinMonPaym) {
    _id = debtId;
    _name = name;
    _initAmtOwed = origAmtOwed;
    _intRate = intRate;
    _initMinMonPaym = origMinMonPaym;

    // The working state is set only by reset, so a new item and a reset item start from the same
    // values.
    reset();
  }

  /*---------------------------------------------------------------------------
  // getAllMonthData
  ---------------------------------------------------------------------------*/
  public Vector
  getAllMonthData() {
    return _allMonthData;
  }

  /*---------------------------------------------------------------------------
  // getAmtOwed
  ---------------------------------------------------------------------------*/
  public double
  getAmtOwed() {
    return _amtOwed;
  }

  /*---------------------------------------------------------------------------
  // getAmtPaid
  ---------------------------------------------------------------------------*/
  public double
  getAmtPaid() {
    return _amtPaid;
  }

  /*---------------------------------------------------------------------------
  // getFirstMonthDebtFree
  ---------------------------------------------------------------------------*/
  public int
  getFirstMonthDebtFree() {
    return _firstMonthDebtFree;
  }

  /*---------------------------------------------------------------------------
  // getFirstMonthPaym
  ---------------------------------------------------------------------------*/
  public double
  getFirstMonthPaym() {
	// With no finished month there is no first payment, so -1 is returned and toMap shows "-".
	if (_allMonthData==null || _allMonthData.size()==0)
	  return -1.0;
    MonthlyCashFlow data = (MonthlyCashFlow)(_allMonthData.get(0));
    return data._amtPaid;
  }

  /*---------------------------------------------------------------------------
  // getInitAmtOwed
  ---------------------------------------------------------------------------*/
  public double
  getInitAmtOwed() {
    return _initAmtOwed;
  }

  /*---------------------------------------------------------------------------
  // getInitMinMonPaym
  ---------------------------------------------------------------------------*/
  public double
  getInitMinMonPaym() {
    return _initMinMonPaym;
  }

  /*---------------------------------------------------------------------------
  // getIntRate
  ---------------------------------------------------------------------------*/
  public double
  getIntRate() {
    return _intRate;
  }

  /*---------------------------------------------------------------------------
  // getMinMonPaym
  ---------------------------------------------------------------------------*/
  public double
  getMinMonPaym() {
    return _minMonPaym;
  }

  /*---------------------------------------------------------------------------
  // getName
  ---------------------------------------------------------------------------*/
  public String
  getName() {
    return _name;
  }

  /*---------------------------------------------------------------------------
  // makeMinPaym
  ---------------------------------------------------------------------------*/
  public double
  makeMinPaym() {
    return makePaym(_minMonPaym);
  }

  /*---------------------------------------------------------------------------
  // makePaym
  // -return excess amount paid for next debt
  ---------------------------------------------------------------------------*/
  public double
  makePaym(double monthlyPaym) {
  	double excess;

  	if (_monthData == null) {
	  _monthData = new MonthlyCashFlow();
  	}

    // A payment that covers the balance pays exactly the balance and returns the rest, e.g. 100 on
    // 60 owed returns 40. An item already at zero passes the whole payment on.
    if (_amtOwed <= monthlyPaym) {
      excess = monthlyPaym - _amtOwed;
      _monthData._amtPaid += _amtOwed;
      _amtPaid += _amtOwed;
      _amtOwed = 0.0;
      _monthData._amtOwed = 0.0;
      _minMonPaym = 0.0;
      // The guard keeps the first payoff month when later payments arrive. A payoff before any
      // rollMonth records month 1.
      if (_firstMonthDebtFree < 0) _firstMonthDebtFree = _monthCount + 1;
      return excess;
    } else {
      // A partial payment uses all the money, so nothing is passed on.
      _amtOwed -= monthlyPaym;
      _monthData._amtPaid += monthlyPaym;
      _amtPaid += monthlyPaym;
      _monthData._amtOwed = _amtOwed;
      return 0.0;
    }
  }

  /*---------------------------------------------------------------------------
  // reset
  ---------------------------------------------------------------------------*/
  public void
  reset() {
    _amtOwed = _initAmtOwed;
    _minMonPaym = _initMinMonPaym;
    _monthCount = 0;
    _amtPaid = 0.0;

	// Percentage minimum monthly payment calculations
	if (_initAmtOwed > 0.0)
      _minMonPaymPct = 100.0 * (_initMinMonPaym / _initAmtOwed);
	 else
	  _minMonPaymPct = 0.0;
	 _minMonPaymLimit = DEF_MIN_MONTHLY_PAYM_LIMIT;
    _allMonthData = new Vector();
    _monthData = null;
    _firstMonthDebtFree = -1;
  }


  /*---------------------------------------------------------------------------
  // rollMonth
  ---------------------------------------------------------------------------*/
  public void
  rollMonth() {
  	// rollMonth may run without a payment that month, so the record is created here if needed.
  	if (_monthData == null) {
	  _monthData = new MonthlyCashFlow();
  	}

    // This stores the minimum that was due this month, before it is recomputed from the new
    // balance below.
    _monthData._minMonPaym = _minMonPaym;

	// monthly compounding of interest
	  _amtOwed = _amtOwed * (1+_intRate / 12.0);
	  // _intRate is a yearly rate here	
	
      _monthData._amtOwed = _amtOwed;


	// Monthly minimum payment should be a percentage of current outstanding balance.
	_minMonPaym = _amtOwed * _minMonPaymPct * 0.01;
	
	// If min payment falls below the limit, use the initial min payment
	// when that is below the limit too, otherwise the limit itself.
	if (_amtOwed >0 && _minMonPaym < _minMonPaymLimit) {
		// Example with a 2.5 percent minimum: a balance of 500 gives 12.5, below the limit of 20.
		// An initial minimum of 25 raises it to 20, and an initial minimum of 15 makes it 15. A
		// paid-off item keeps 0.
		if (_initMinMonPaym < _minMonPaymLimit) {
			_minMonPaym = _initMinMonPaym;
		} else {
			_minMonPaym = _minMonPaymLimit;
		}
	}
	
    if (_allMonthData == null) {
      _allMonthData = new Vector();
    }
    // The record gets the month index before the count goes up, so the first filed month is 0.
    _monthData._monthFromStart = _monthCount;
    _allMonthData.add(_monthData);
    _monthData = null;

    ++_monthCount;
  }


  /*---------------------------------------------------------------------------
  // toMap
  // - NOTE: Call on an instance after all months have been processed.
  ---------------------------------------------------------------------------*/
  Map
  toMap() {
	// Uses the default locale's grouping, with exactly two decimals, e.g. a rate of 0.18 shows as
	// "18.00".
	NumberFormat fmt = NumberFormat.getInstance();
	fmt.setMinimumFractionDigits(2);
	fmt.setMaximumFractionDigits(2);
	// A Hashtable rejects null values, so the name must not be null.
	Map oMap = new Hashtable(10);
	oMap.put("cardName", _name);
	oMap.put("intRatePct", fmt.format(_intRate*100));
	oMap.put("initAmtOwed", fmt.format(_initAmtOwed));
	if (getFirstMonthPaym() >= 0.0)
	    oMap.put("firstMonthPaym", fmt.format(getFirstMonthPaym()));
	 else
	    oMap.put("firstMonthPaym", "-");
    // write monthsToPayOff
	if (_firstMonthDebtFree<0) {
      // A debt that was never paid off gets no duration.
      oMap.put("timeUntilPaidOff", "-");
	  return oMap; 
	}
    // Example: 14 months gives "1 year, 2 months", 12 gives "1 year" and 5 gives "5 months".
    int yrs = _firstMonthDebtFree / 12;
	String yrstxt="";
	if (yrs == 1) {
      yrstxt = yrs + " year";
    } else if (yrs > 1) {
	  yrstxt =  yrs + " years";
    }
    int months = _firstMonthDebtFree % 12;
	String moquant = "";
	if (months == 1) {
      moquant = months + " month";
    } else if (months > 1) {
	  moquant = months + " months";
    }     
    // The comma is added only when both parts are present.
    if (yrs>0 && months>0) {
      moquant = ", " + moquant;
    }	
	oMap.put("timeUntilPaidOff", yrstxt + moquant);
    // done
	return oMap;
  }
}
