/*
 * Turns a submitted debt-planner form into page-selection and result values in params. process
 * reads the previous page from the hidden _state value and the navigation button pressed, picks
 * the next page, and for summary or details pages parses up to MAX_DEBT_ITEMS debts plus payment
 * or term inputs through handleSubmitDebtsPage. Only when that leaves errorHash empty does
 * doResultPage run a DebtPlanCalculator, using calculate for a term or minimum-only plan or
 * optimize for a target date, and write formatted figures, pie chart parameters and plan layout
 * into params. Collected errors are then joined into the _error value.
 */
package com.zentetec.servlet.tools.debtplanner;

import com.zentetec.servlet.tools.ToolInputHandler;
import com.zentetec.servlet.tools.util.IOUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class DebtPlannerInputHandler extends ToolInputHandler {
  //form states
  static final int UNDEFINED = 0;
  /**
   * These numbers also become the leading character of _pageToServe and _prevPage, so SUMMARY_PAGE
   * yields "2".
   */
  static final int DEBTS_PAGE = 1;
  static final int SUMMARY_PAGE = 2;
  static final int DETAILS_PAGE = 3;

  // "What do you want to figure out ?" values
  static final int CALC_TERM   = 1;
  static final int OPTIM_PAYM  = 2;
  static final int CALC_MIN    = 3;

  // Debts List ------------------------------------------------------------
  static final int MAX_DEBT_ITEMS   = 20;

  // Form data -------------------------------------------------------------
  private ArrayList _debtItems = new ArrayList();
  private double    _monthlyPaym;   //monthly payment
  /**
   * Total months from the form, years times 12 plus months, so 2 years and 3 months give 27; only
   * the optimize path uses it.
   */
  private int       _monUntilDebtFreeTarget; //Months to Debt Target
  private int       _resultType; //type of result requested by user (CALC_MIN,..)

  //Screen Navigation -------------------------------------------------------
  private int _state;     //current state
  private int _prevState; // previous state


  // helper method
  static double calcMinMonthlyPaym(ArrayList debtItems){
    // Adds each item's minimum payment, so minimums of 25 and 40 give 65; an empty list gives 0.
    double retVal = 0;
    for(int i = 0 ; i < debtItems.size() ; i++){
      retVal += ((DebtItem)debtItems.get(i)).getMinMonPaym();
    }
    return retVal;
  }

  // Prevent clutter in the form
  // Get rid of the parameters that might confuse the user
  private void cleanUpForm(){
    // Called only at the end of a successful doResultPage, so error pages keep every input the
    // user typed.
    if(_resultType == CALC_TERM){
      params.remove("yrsUntilTarget");
      params.remove("monUntilTarget");
    }
    else if(_resultType == CALC_MIN){
      params.remove("yrsUntilTarget");
      params.remove("monUntilTarget");
      params.remove("monthlyPaym");
    }
    else if(_resultType == OPTIM_PAYM){
      params.remove("monthlyPaym");
    }
  }



  /**
   * Expects handleSubmitDebtsPage to have left errorHash empty and _debtItems non-empty; each
   * failure branch returns before later params and cleanUpForm are set or run.
   */
  void doResultPage(){

    /// Must be OK to produce the result:

    // display the absolute minimum monthly payment without decimal places
    nf.setMaximumFractionDigits(0);
    params.put( "_absMinMonthlyPaym", nf.format( DebtItem.DEF_MIN_MONTHLY_PAYM_LIMIT ) );
    nf.setMaximumFractionDigits(2);
    nf.setMinimumFractionDigits(2);

    // handle calculate minimum payments option
    if( _resultType == CALC_MIN ){
      params.put( "_payMinToAllDebts", "1" );
      // For the minimum-only plan the payment is derived rather than entered, and must be set
      // before the calculator is built because its constructor takes it.
      _monthlyPaym = calcMinMonthlyPaym(_debtItems);
    }
    DebtPlanCalculator calculator= new DebtPlanCalculator(_debtItems, _monthlyPaym);
    calculator.setPayMinToAllDebts(_resultType == CALC_MIN);

    // display total initial amount owed
    double totalInitAmtOwed = calculator.getTotalAmtOwed();
    params.put("_totalInitAmtOwed", nf.format(totalInitAmtOwed));

    // Make sure you have enough money to at least cover
    // the minimum monthly payment amounts across all debts
    if(_resultType == CALC_TERM && _monthlyPaym < calculator.getTotalMinMonPaym()){
      errorHash.put("_error_paymTooSmall",
                    " The amount you plan to spend each month to pay off your credit card debts" +
                    " is less  than the sum of your minimum monthly payments. ");
      return;
    }
    /// Select and run appropriate calculation algorithm:
    if(_resultType == CALC_TERM || _resultType == CALC_MIN){
      // Any code other than the two error codes below is passed on as _calcCode.
      int calcCode = calculator.calculate();
      String errPrefix = "";

      // the debt keeps growing
      if(calcCode == DebtPlanCalculator.DEBT_GROWS){
        // The prefix blames either the entered payment or the minimum-only choice, matching the
        // plan the user picked.
        if(_resultType == CALC_TERM)
          errPrefix = " The amount you plan to spend each month ";
        else
          errPrefix = " You chose to make minimum payments only. The amount of your payments ";

        errorHash.put("_error_debtGrows",
                      errPrefix + " is not enough to ever pay off your credit card debts. " +
                      " Please adjust your entries.");

        return;
      }

      // paying off would take too long
      else if(calcCode == DebtPlanCalculator.TOO_LONG_UNTIL_DEBT_FREE){
        if(_resultType == CALC_TERM)
          errPrefix = " The amount you plan to spend each month ";
        else
          errPrefix = " You chose to make minimum payments only. The amount of your payments ";

        errorHash.put("_error_tooLongUntilDebtFree",
                      errPrefix + " is not enough to pay off your credit card debts " +
                      " in at least " + DebtPlanCalculator.MAX_YRS_UNTIL_DEBT_FREE + " years. " +
                      " Please adjust your entries.");
        return;
      }

      params.put("_calcCode", String.valueOf(calcCode));
      params.put("_monthlyPaym", nf.format(calculator.getMonthlyPaym()));
    }

    else {
      // This branch is the OPTIM_PAYM path, since process stops result type 0 before calling here;
      // the payment is what optimize solves for, so it is zeroed and read back with
      // getAdjMonthlyPaym.
      calculator.setMonUntilDebtFreeTarget(_monUntilDebtFreeTarget);
      calculator.setMonthlyPaym(0.); // no need to check with this calculation

      int optimCode = calculator.optimize();
      if(optimCode == DebtPlanCalculator.OPTIM_TARGET_NEVER_REACHED){
        // Optimize failures are written to _appError in params, not errorHash, so process builds
        // no _error for them.
        params.put("_appError", "<p>The calculation failed with the error code OPTIM_TARGET_NEVER_REACHED");
        return;
      }
      if(optimCode == DebtPlanCalculator.OPTIM_TARGET_ALWAYS_REACHED){
        params.put("_appError", "<p>The calculation failed with the error code OPTIM_TARGET_ALWAYS_REACHED");
        return;
      }
      params.put("_optimCode", String.valueOf(optimCode));
      params.put("_monthlyPaym", nf.format(calculator.getAdjMonthlyPaym()));
    }

    //Fill out the appropriate form sections:

    // get results out of calculator:
    int monthCount = calculator.getMonthCount();
    double totalAmtPaid = calculator.getTotalAmtPaid();
    // Paying 5,400 in total against 5,000 initially owed gives 400 of interest.
    double totalInterestPaid = totalAmtPaid - totalInitAmtOwed;

    // store the results in the form as strings
    params.put("_monthCount", String.valueOf(monthCount));
    params.put("_totalAmtPaid", nf.format(totalAmtPaid));
    params.put("_totalInterestPaid", nf.format(totalInterestPaid));
    params.put("_resultType", String.valueOf(_resultType));

    // fill out calculated display parameters:
    // years until paid off
    int calcedYrsUntilTarget = monthCount / 12;
    String calcedYrsUntilTargetStr = "";
    if(calcedYrsUntilTarget == 1)
      calcedYrsUntilTargetStr = calcedYrsUntilTarget + " year";
    else if(calcedYrsUntilTarget > 1)
      calcedYrsUntilTargetStr = calcedYrsUntilTarget + " years";
    params.put("_calcedYrsUntilTarget",    String.valueOf(calcedYrsUntilTarget));
    params.put("_calcedYrsUntilTargetStr", calcedYrsUntilTargetStr);

    // months until paid off in addition to full years
    int calcedMonUntilTarget = monthCount % 12;
    String calcedMonUntilTargetStr = "";
    if(calcedMonUntilTarget == 1)
      calcedMonUntilTargetStr = calcedMonUntilTarget + " month";
    else if(calcedMonUntilTarget > 1)
      calcedMonUntilTargetStr = calcedMonUntilTarget + " months";
    if(calcedYrsUntilTarget > 0 && calcedMonUntilTarget > 0)
      calcedMonUntilTargetStr = " and " + calcedMonUntilTargetStr;
    params.put("_calcedMonUntilTarget",    String.valueOf(monthCount % 12));
    params.put("_calcedMonUntilTargetStr", calcedMonUntilTargetStr);

    // fill out the custom message for the worst interest rate debt during the first month
    DebtItem worstDebt = (DebtItem)calculator.getDebtItems().get(0);

    String worstRateDebtName = worstDebt.getName();
    params.put("_worstRateDebtName",DebtPlannerLayoutManager.escapeHtml(worstRateDebtName));

    double worstRateDebtInitPaym = ((MonthlyCashFlow)worstDebt.getAllMonthData().get(0))._amtPaid;

    params.put("_worstRateDebtInitPaym", nf.format(worstRateDebtInitPaym));

    DebtPlannerLayoutManager layoutManager = new DebtPlannerLayoutManager(calculator, params);

    // The details page gets the whole month-by-month table; the summary page gets the pie chart
    // and the first-month data, a Vector stored in params rather than a String.
    if(_state == DETAILS_PAGE)
      params.put("_completePlanTable", layoutManager.makeCompletePlanTable());
    else{
      makePieChart((long)totalInitAmtOwed, (long)totalInterestPaid);
      params.put("_firstMonthPlan", layoutManager.makeFirstMonthPlanData());
    }

    // Hide the parameters that might confuse the user.
    cleanUpForm();
  }

  //Values of Errors hashtable as a string
  public String errorsToString(){
    // Each message is prefixed with <p> and joined in whatever order errorHash enumerates its
    // values.
    Enumeration errorElements = errorHash.elements();
    StringBuffer errorsStrBuf = new StringBuffer();
    while(errorElements.hasMoreElements()){
      errorsStrBuf.append("<p>" + errorElements.nextElement());
    }
    return errorsStrBuf.toString();
  }

  // process the form which solicits info about the debts;
  void handleSubmitDebtsPage(){
    // Process card by card:
    for(int i = 0 ; i < MAX_DEBT_ITEMS ; i++){
      // Slots item0 to item19 are read; a slot with a missing or blank name is skipped even if its
      // amounts are filled.
      String itemName;
      if((itemName = (String)params.get("item" + i)) != null &&
          !itemName.trim().equals("")){

        // the card name ends up in HTML error messages
        String itemLabel = DebtPlannerLayoutManager.escapeHtml(itemName);
        // These calls receive errorHash, and the item is added whatever their outcome; process
        // runs doResultPage only if errorHash stays empty.
        double amtOwed = IOUtils.processReqPositiveInputParam("amtOwed" + i, (String)params.get("amtOwed" + i),
                         " the amount owed on your "+ itemLabel + " card", errorHash );
        double minMonPaym = IOUtils.processReqPositiveInputParam("minMonPaym" + i, (String)params.get("minMonPaym" + i),
                            " the minimum monthly payment on your "+ itemLabel + " card", errorHash );
        double intRatePct = IOUtils.processReqPositiveInputParam("intRatePct" + i, (String)params.get("intRatePct" + i),
                            " the interest rate on your "+ itemLabel + " card", errorHash );
        // The percent becomes a fraction, so 18 is stored as 0.18; the item id is "item" plus the
        // slot index.
        _debtItems.add(new DebtItem("item"+i, itemName, amtOwed, intRatePct*.01, minMonPaym));
      }
    }
    if(_debtItems.isEmpty())
     errorHash.put("_error_noDebtsEntered", " You have not entered any credit cards.");

    // Minimum-only plans skip these fields because doResultPage derives the payment; the other two
    // plans parse both payment and term.
    if(errorHash.isEmpty()  && _resultType != CALC_MIN){

      _monthlyPaym = IOUtils.processPositiveInputParam(
        "monthlyPaym", (String)params.get("monthlyPaym"),
        " the amount you plan to spend each month to pay off your credit card debts",
         errorHash );

      // The casts drop any fraction of the years and months before they are combined.
      _monUntilDebtFreeTarget = ((int)IOUtils.processPositiveInputParam(
        "yrsUntilTarget", (String)params.get("yrsUntilTarget"),
        " the number of years in which you want to pay off your credit card debts",
        errorHash ))*12 + (int)IOUtils.processPositiveInputParam(
        "monUntilTarget", (String)params.get("monUntilTarget"),
        " the number of months in which you want to pay off your credit card debts",
        errorHash );

      // A value of exactly 0 counts as not entered, and each check applies only to the plan that
      // needs that input.
      if(_resultType == CALC_TERM && _monthlyPaym == 0.)
        errorHash.put("_error_noMonthPaym",
          " Please enter how much you want to spend per month to pay off your credit card debts. ");
      if(_resultType == OPTIM_PAYM && _monUntilDebtFreeTarget == 0)
        errorHash.put("_error_noTerm",
          " Please specify when you want to be free of credit card debts. ");
    }
  }

  protected void initDefaultInput(){}

  // Creates the applet parameters for the principal/interest pie chart
  private void makePieChart(long amtOwed, long amtOfInterest){
    // Amounts are whole dollars, so 5000 owed and 400 interest give values "5000,400" and labels
    // "Principal $5000,Interest $400".
    String pieGraphParams =
           "<param name=sampleValues value=\""
          + amtOwed + ","
          + amtOfInterest + "\">\n";
    pieGraphParams =
           pieGraphParams + "<param name=sampleLabels value=\"Principal $"
          + amtOwed + ",Interest $"
          + amtOfInterest + "\">";

   params.put("_pieGraphParams",pieGraphParams);
  }

  //process debt planner
  public void process(Hashtable inputParams){
    params = inputParams;

    try{
      // A missing or non-numeric _state throws NumberFormatException or ClassCastException, caught
      // here to mark a first visit.
      _prevState = (new Integer((String)params.get("_state"))).intValue();
    }
    catch(Exception e){
      _prevState = UNDEFINED;
    }

   // First visits always get the debts page; otherwise the pressed button picks the page, the .x
   // names covering image buttons, which submit click coordinates.
   if(_prevState == UNDEFINED || paramDefined("_debtspage.x") || paramDefined("_debtspage"))
     _state = DEBTS_PAGE;
   else if(paramDefined("_summarypage")  || paramDefined("_summarypage.x"))
     _state = SUMMARY_PAGE;
   else if(paramDefined("_detailspage")  || paramDefined("_detailspage.x"))
     _state = DETAILS_PAGE;
   else { // Initial form display
     // With no navigation button the form is shown fresh, so resetting the previous state makes
     // _prevPage "0" and lets initDefaultInput run.
     _state = DEBTS_PAGE;
     _prevState = UNDEFINED;
    }

    // Check if a plan has been chosen
    String resultTypeList = (String)params.get("resultType");
    // A missing value gives 0, reported below as no plan chosen; an unrecognised string leaves
    // _resultType unchanged.
    if(resultTypeList == null)
      _resultType = 0;
    else if(resultTypeList.equals("calcTerm"))
      _resultType = CALC_TERM;
    else if(resultTypeList.equals("optimPaym"))
      _resultType = OPTIM_PAYM;
    else if(resultTypeList.equals("calcMin"))
      _resultType = CALC_MIN;

    filterParams();
    String suffix = "";
    String psuffix = "";
    // Only the debts page carries a suffix, "b" when longDebtList is present and "a" otherwise,
    // giving "1b" while the summary page stays "2".
    if(_state == DEBTS_PAGE){
      if (paramDefined("longDebtList") || paramDefined("longDebtList.x"))
        suffix = "b";
      else
        suffix = "a";
    }
    if(_prevState == DEBTS_PAGE) {
      if (paramDefined("longDebtList") || paramDefined("longDebtList.x"))
        psuffix = "b";
      else
        psuffix = "a";
    }
    params.put("_pageToServe", _state + suffix);
    params.put("_prevPage", _prevState + psuffix);
    if(_prevState == UNDEFINED){
      initDefaultInput();
    }
    // Showing the debts page needs no parsing, so neither validation nor _error happen.
    if(_state == DEBTS_PAGE)  // This was just to display the initial form
      return;

    if(_resultType == 0)
      errorHash.put("_error_noPlanSelected", " You have not chosen a plan.");
    else if(_state == SUMMARY_PAGE || _state == DETAILS_PAGE){
      handleSubmitDebtsPage();
      if(errorHash.isEmpty()){    // Going from Entry to Summary or Details
        doResultPage();
      }
    }
    // Errors from plan selection and from parsing end up in the same _error string.
    if(!errorHash.isEmpty()){
      params.put("_error", errorsToString());
    }
  }

}
