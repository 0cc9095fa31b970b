package com.zentetec.servlet.tools.debtplanner;

import java.util.ArrayList;

/** Debt Plan Calculator
 *
 */
class
DebtPlanCalculator {
  /**
   * This is the caller's list itself; the constructor reorders it in place.
   */
  private ArrayList _debtItems;
  private double _monthlyPaym;
  private int _monUntilDebtFreeTarget;
  private double _monthlyPaymOptimAdj;
  private boolean _outOfMoney;
  private boolean _payMinToAllDebts;
  private int _monthCount;
  /**
   * Default target for optimize; it is replaced with setMonUntilDebtFreeTarget.
   */
  static final int DEF_MON_UNTIL_DEBT_FREE_TARGET = 23;
  static final int MAX_YRS_UNTIL_DEBT_FREE = 100;

  static final int DEBT_FREE                = 0;
  static final int OUT_OF_MONEY             = -1;
  static final int TOO_LONG_UNTIL_DEBT_FREE = -2;
  static final int DEBT_GROWS               = -3;

  // Return values for DebtPlanCalculator.optimize()
  static final int OPTIM_SUCCESS = 0;
  static final int OPTIM_TARGET_NEVER_REACHED = -1;
  static final int OPTIM_TARGET_ALWAYS_REACHED = -2;

  static final int ASCEND_ORDER = 0;
  static final int DESCEND_ORDER = 1;


  /**
   * 
   * @param debtItems
   * @param monthlyPaym
   */
  DebtPlanCalculator(ArrayList debtItems, double monthlyPaym) {
    _debtItems = debtItems;
    // Highest rate first, because rollMonth sends extra money to items in list order.
    sortDebtItemsByIntRate(_debtItems, DESCEND_ORDER);
    _monthlyPaym = monthlyPaym;
    _monUntilDebtFreeTarget = DEF_MON_UNTIL_DEBT_FREE_TARGET;
    _payMinToAllDebts = false;
    reset();
  }


  /*---------------------------------------------------------------------------
   * calculate
   *
   * Return values:
   *  DEBT_FREE  == debt will be free if monthlyPaym used
   *  OUT_OF_MONEY == debt will never be free because monthlyPaym is too low
   *  TOO_LONG_UNTIL_DEBT_FREE == debt will be free only after 100 years;
   *                              it is too long
   *  DEBT_GROWS == debt will grow and grow because monthlyPaym is too low
   ---------------------------------------------------------------------------*/
  int
  calculate() {
    // Every run replays from the initial balances, so calculate can be called repeatedly with
    // different adjustments.
    reset();
    double amtOwedTotal = getTotalAmtOwed();
	while (!debtIsPaid()) {	
	  rollMonth();
	  if (_outOfMoney) {
	    return OUT_OF_MONEY;
	  }
      // A cap of 1200 months keeps a slowly shrinking debt from looping almost forever.
      if (_monthCount > MAX_YRS_UNTIL_DEBT_FREE*12) {
	    return TOO_LONG_UNTIL_DEBT_FREE;
	  }
	  double newAmtOwedTotal = getTotalAmtOwed();
	  // Any single month in which the total owed rises ends the run.
	  if (amtOwedTotal < newAmtOwedTotal) {
	    return DEBT_GROWS;
      }
	  amtOwedTotal = newAmtOwedTotal;
	}
	return DEBT_FREE;
  }


  /*---------------------------------------------------------------------------
   * clearOptimizations
   ---------------------------------------------------------------------------*/
  void
  clearOptimizations() {
    _monthlyPaymOptimAdj = 0.0;
  }


  /*---------------------------------------------------------------------------
   * debtIsPaid
   ---------------------------------------------------------------------------*/
  boolean
  debtIsPaid() {
    for (int i = _debtItems.size()-1; i >= 0; --i) {
      DebtItem item = (DebtItem)_debtItems.get(i);
      if (item.getAmtOwed() > 0.0) return false;
    }
    return true;
  }


  /*---------------------------------------------------------------------------
   * getAdjMonthlyPaym
   ---------------------------------------------------------------------------*/
  double
  getAdjMonthlyPaym() {
    return _monthlyPaym + _monthlyPaymOptimAdj;
  }


  /*---------------------------------------------------------------------------
   * getDebtItems
   ---------------------------------------------------------------------------*/
  ArrayList
  getDebtItems() {
    return _debtItems;
  }

  /*---------------------------------------------------------------------------
   * getMonthCount
   ---------------------------------------------------------------------------*/
  int
  getMonthCount() {
    return _monthCount;
  }


  /*---------------------------------------------------------------------------
   * getMonthlyPaym
   ---------------------------------------------------------------------------*/
  double
  getMonthlyPaym() {
    return _monthlyPaym;
  }


  /*---------------------------------------------------------------------------
   * getPayMinToAllDebts
   ---------------------------------------------------------------------------*/
  boolean
  getPayMinToAllDebts() {
    return _payMinToAllDebts;
  }


  /*---------------------------------------------------------------------------
   * getTotalAmtOwed
   ---------------------------------------------------------------------------*/
  double
  getTotalAmtOwed() {
    double totalAmtOwed = 0.0;
    for (int i = 0; i < _debtItems.size(); ++i) {
      DebtItem item = (DebtItem)_debtItems.get(i);
      totalAmtOwed += item.getAmtOwed();
    }
    return totalAmtOwed;
  }


  /*---------------------------------------------------------------------------
   * getTotalAmtPaid
   ---------------------------------------------------------------------------*/
  double
  getTotalAmtPaid() {
    double totalAmtPaid = 0.0;
    for (int i = 0; i < _debtItems.size(); ++i) {
      DebtItem item = (DebtItem)_debtItems.get(i);
      totalAmtPaid += item.getAmtPaid();
    }
    return totalAmtPaid;
  }


  /*---------------------------------------------------------------------------
   * getTotalMinMonPaym
   ---------------------------------------------------------------------------*/
  double
  getTotalMinMonPaym() {
    double totalMinMonPaym = 0.0;
    for (int i = 0; i < _debtItems.size(); ++i) {
      DebtItem item = (DebtItem)_debtItems.get(i);
      totalMinMonPaym += item.getMinMonPaym();
    }
    return totalMinMonPaym;
  }


  /*---------------------------------------------------------------------------
   * optimize
   * - Return one of the OPTIM... error values:
   *  OPTIM_SUCCESS == optimization successful; debt is free by
   *                   _monUntilDebtFreeTarget months
   *  OPTIM_TARGET_NEVER_REACHED == debt targeted in _monUntilDebtFreeTarget
   *                   months was not reached within the iteration limit
   *  OPTIM_TARGET_ALWAYS_REACHED == debt targeted in _monUntilDebtFreeTarget is
   *                   reached even without the specified monthly payment
   ---------------------------------------------------------------------------*/
  int
  optimize() {
    clearOptimizations();
    // The adjustment cancels the base payment, so the search climbs from zero available money.
    _monthlyPaymOptimAdj = -1.0 * _monthlyPaym;
    int r = calculate();
    double optimDelta = 1000.0;
    // Adjust monthlyPayment by incrementally smaller amounts until
    // the target month is reached.
    if (r != DEBT_FREE || _monthCount > _monUntilDebtFreeTarget) {
      int iterCount = 0;
      double minOptimDelta = 0.001;
      while (true) {
        _monthlyPaymOptimAdj += optimDelta;
		  r = calculate();
        // Past the target the last step is undone and the step shrinks tenfold: 1000, 100, 10, 1,
        // 0.1, 0.01, 0.001, then below the limit.
        if (r == DEBT_FREE &&
            _monthCount <= _monUntilDebtFreeTarget &&
            optimDelta >= minOptimDelta) {
          // overshot the target; adjust back and decrease delta
          _monthlyPaymOptimAdj -= optimDelta;
		  r = calculate();
          optimDelta /= 10.0;
        }
        ++iterCount;
        // A hard cap on steps stops a search that cannot reach the target.
        if (iterCount > 101) {
          return OPTIM_TARGET_NEVER_REACHED;
        }
        // Stop once the debt is free a month early, or the step has fallen below 0.001.
        if (r == DEBT_FREE &&
            (_monthCount <= _monUntilDebtFreeTarget - 1 ||
             optimDelta < minOptimDelta)) {
          break;
        }
      }
      // make final adjustment to make sure target is reached
      _monthlyPaymOptimAdj += minOptimDelta;
	  // The final run leaves the items in the state of the chosen payment, for the getters that
	  // follow.
	  calculate();
    } else {
      // target was reached with no added money
      return OPTIM_TARGET_ALWAYS_REACHED;
    }
    return OPTIM_SUCCESS;
  }


  /*---------------------------------------------------------------------------
   * reset
   ---------------------------------------------------------------------------*/
  void
  reset() {
    _outOfMoney = false;
	_monthCount = 0;
    for (int i = 0; i < _debtItems.size(); ++i) {
      DebtItem item = (DebtItem)_debtItems.get(i);
      item.reset();
    }
  }


  /*---------------------------------------------------------------------------
   * rollMonth
   *
   *   - scans the list of debt items starting at index=0; debt items must be
   *     sorted accordingly.
   *   - at the end, roll all debt items to next month
  ---------------------------------------------------------------------------*/
  void
  rollMonth() {
    // The base payment plus any adjustment from optimize.
    double moneyLeft = _monthlyPaym + _monthlyPaymOptimAdj;

    // make min payments for all debts
    for (int debtIdx = 0; debtIdx < _debtItems.size(); ++debtIdx) {
      DebtItem item = (DebtItem)_debtItems.get(debtIdx);
      // Paid-off items are skipped so their minimums are not charged.
      if (item.getAmtOwed() <= 0.0) continue;
      double minMonPaym = item.getMinMonPaym();
      // makeMinPaym returns any unused part of the minimum, so only the money actually applied is
      // deducted. For example, with a minimum of 25 and 10 owed, the net change is -10.
      moneyLeft += item.makeMinPaym();
      moneyLeft -= minMonPaym;
	 // A shortfall ends the month without rolling any item; calculate reports it as OUT_OF_MONEY.
	 if ( moneyLeft <0 ) {
	   _outOfMoney = true;
	   return;
	 }		
    }

    // make extra paym to outstanding debts in list order
    // if payMinToAllDebts is NOT set
    if (!_payMinToAllDebts) {
      // Each makePaym returns the leftover, which flows to the next item. The loop ends when the
      // money is gone or every debt is paid.
      while ( moneyLeft > 0 && !debtIsPaid()) {
	      for (int i = 0; i<_debtItems.size(); i++) {
		    DebtItem item = (DebtItem)_debtItems.get(i);
            if (moneyLeft <= 0.0) {
              break;
            }
            moneyLeft = item.makePaym(moneyLeft);
		  }	  
      }
    }

	// roll all debt items to next month
	for (int i = 0; i < _debtItems.size(); ++i) {
	  DebtItem item = (DebtItem)_debtItems.get(i);      
	  item.rollMonth();
	}

    ++_monthCount;
  }


  /*---------------------------------------------------------------------------
   * setMonUntilDebtFreeTarget
   ---------------------------------------------------------------------------*/
  void
  setMonUntilDebtFreeTarget(int monUntilDebtFreeTarget) {
    _monUntilDebtFreeTarget = monUntilDebtFreeTarget;
  }


  /*---------------------------------------------------------------------------
   * setMonthlyPaym
   ---------------------------------------------------------------------------*/
  void
  setMonthlyPaym(double monthlyPaym) {
    _monthlyPaym = monthlyPaym;
  }


  /*---------------------------------------------------------------------------
   * setPayMinToAllDebts
   ---------------------------------------------------------------------------*/
  void
  setPayMinToAllDebts(boolean payMinToAllDebts) {
    _payMinToAllDebts = payMinToAllDebts;
  }


  /*---------------------------------------------------------------------------
   * sortDebtItemsByIntRate
   *
   * - sorts a list of DebtItem objects in ascending or descending interest
   *   rate order depending on value of dir
   *
   ---------------------------------------------------------------------------*/
  static void
  sortDebtItemsByIntRate(ArrayList debtItems, int dir) {
	// This is an exchange sort that swaps only when the order is strict, so equal rates may still
	// be reordered by other swaps.
	DebtItem item0 = null;
	int cnt = debtItems.size();
	int i=0;
	while (i<cnt) {
	  for (int j=i+1; j<cnt; j++) {
        double rate1 = ((DebtItem)debtItems.get(j)).getIntRate();
        double rate0 = ((DebtItem)debtItems.get(i)).getIntRate();
		if ((dir==ASCEND_ORDER && rate1<rate0) || (dir==DESCEND_ORDER && rate1>rate0)) {
		  item0 = (DebtItem)debtItems.get(i);
          debtItems.set(i, debtItems.get(j));
          debtItems.set(j, item0);
		  item0 = null;
		}
	  }	
	i++;
	}
  }

} //end of class DebtPlanCalculator
