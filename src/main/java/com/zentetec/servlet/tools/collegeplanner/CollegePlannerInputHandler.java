/*
 * Drives a multi-page college savings planner form. Each request's parameter table is read to
 * decide which page was just submitted and which page to serve next. The submitted fields are
 * parsed into a shared CollegePlan, and validation messages are collected in errorHash. process is
 * the entry point: it picks prevState and state, writes them back into params, fills in defaults
 * on a first visit, and otherwise parses the page just left. On the result page it parses both
 * input pages again, runs the calculator, and writes flags, formatted amounts and either yearly
 * rows or graph param tags into params for the page to use.
 */
package com.zentetec.servlet.tools.collegeplanner;

import com.zentetec.servlet.tools.ToolInputHandler;
import com.zentetec.servlet.tools.util.IOUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CollegePlannerInputHandler extends ToolInputHandler {

    /**
     * Zero marks a first visit or an unreadable _state value; process treats it as a fresh start
     * and serves the student page.
     */
    public static final int UNDEFINED = 0;
    public static final int LOAD_SCENARIO = -1;
    public static final int USER_ERROR = -2;
    public static final int FATAL_ERROR = -3;

    // Sequential pages:
    public static final int STUDENT_PAGE = 1;
    /**
     * The page numbers are consecutive, so the student, invest and result pages are 1, 2 and 3;
     * these are the values written to _pageToServe and _prevPage.
     */
    public static final int INVEST_PAGE = STUDENT_PAGE+1;
    public static final int RESULT_PAGE = INVEST_PAGE+1;


    /**
     * Created once per handler, filled field by field by the two submit handlers, then passed to
     * the calculator.
     */
    private CollegePlan plan;
    /**
     * Both flags are set only when the result page is requested; otherwise they keep false.
     */
    private boolean optimize = false;
    private boolean showDetails = false;


    public CollegePlannerInputHandler() {
	super();
	plan = new CollegePlan();
    }

    private void doResultPage() {
	CollegePlanCalculator calc;
	CollegePlan calcedPlan;
	Vector yearlyResults;
	Hashtable[] hashes;
	String dynGraphParams;
	int seriesCount;
	String seriesLabels;
	String sampleLabels;
	String sampleColors;
	CollegePlanYear[] yearData;
	double balance;
	double optimPlan529AnnContrib;

	// The calculator starts from the plan gathered by the submit handlers, and getPlan afterwards
	// returns the calculated plan whose balance and costs are reported.
	calc = new CollegePlanCalculator(plan);

        // Stays 0 unless optimizing, and it is compared with the calculator's status constants
        // only inside the optimize branch below.
        int optimizStatus = 0;
        if (optimize) {
            optimizStatus = calc.optimizePlan529AnnContrib();
	    params.put("_optimized", "1");
        }
	else {
	    calc.calculate();
	    params.put("_unoptimized", "1");
	}

	calcedPlan = calc.getPlan();

	// This will be the result (shortfall or excess):
	balance = calcedPlan.getBalance();

	params.put("_schoolTotalCost",
		   nf.format((long) calcedPlan.getSchoolTotalCost()));
	// Total saved is balance plus total cost: a cost of 100000 with a balance of -20000 reports
	// 80000.
	params.put("_totalSaved",
		   nf.format((long) (balance + calcedPlan.getSchoolTotalCost())));
	// Any positive balance counts as excess, even 0.4, which is shown as 0; the cast truncates
	// toward zero, so -0.6 becomes a direct hit and -1234.7 shows a shortfall of 1234.
	if(balance > 0)
	    params.put("_excess", nf.format((long) balance));
	else if((long) balance == 0)
	    params.put("_directHit", "Zero balance.");
	else
	    params.put("_shortfall", nf.format(-(long) balance));

        if(calcedPlan.plan529TotalSpillover > 0) {
	    params.put("_plan529Spillover", "1");
	}

        if (optimize) {
            if(optimizStatus == CollegePlanCalculator.OPTIM_TARGET_ALWAYS_REACHED) {
                // Even when the target is always reached, the flag differs by whether the
                // unoptimized plan has a nonzero Education IRA contribution.
                if (calc.getUnoptimPlanToday().eduIraAnnContrib == 0) {
                    params.put("_optimizAlwaysExcess", "1");
                }
                else {
                    params.put("_optimizAlwaysExcessActiveEduIra", "1");
                }
            }
            else if(optimizStatus == CollegePlanCalculator.OPTIM_TARGET_NEVER_REACHED) {
                params.put("_optimizAlwaysShortfall", "1");
            }
            else {
		params.put("_optimizSuccess", "1");
                if(calc.getEduIraAnnContribOptimAdj() != 0)
		    params.put("_eduIraOptimiz", "1");
                // A nonzero taxable account adjustment replaces the plain success flag with the
                // stop-tax-account flag, so only one of the two success flags reaches the page.
                if(calc.getTaxAcctAnnContribOptimAdj() != 0) {
		    params.put("_taxAcctOptimiz", "1");
		    params.remove("_optimizSuccess");
		    params.put("_optimizSuccessStopTaxAcct", "1");
		}
		// The suggested 529 contribution is the unoptimized contribution plus the adjustment: 2000
		// with an adjustment of -500 gives 1500 and the direction Decrease.
		optimPlan529AnnContrib =
		    calc.getUnoptimPlanToday().plan529AnnContrib +
		    calc.getPlan529AnnContribOptimAdj();
		params.put("_optimPlan529AnnContrib",
			   nf.format((long) optimPlan529AnnContrib));
                // A zero adjustment reports Increase.
                if(calc.getPlan529AnnContribOptimAdj() >= 0)
		    params.put("_plan529OptimizDirect", "Increase");
                else
		    params.put("_plan529OptimizDirect", "Decrease");
	    }            
        }

        if (showDetails) {
	    params.put("_showdetails", "1");
            yearlyResults = new Vector();
            hashes = calc.annualDataToHashes();
            for (int i = 0; i < hashes.length; i++) {
              yearlyResults.addElement(hashes[i]);
            }
            params.put("_yearlyResults", yearlyResults);
            // Details mode returns here, so no graph parameters are built and _showgraph is never
            // set.
            return;
        }

	// else make graph:
	params.put("_showgraph", "1");
        dynGraphParams = "";
        seriesCount = 0;
        yearData = calc.getYearData();

        sampleLabels = "";
        sampleColors = "";
        seriesLabels = "";

	// Rounding is used here, unlike the truncating cast above: -0.4 rounds to 0 and draws no
	// shortfall series, while -0.6 rounds to -1 and does.
	if ( Math.round(balance) < 0) { // if shortfall, graph it!
	    // Series are numbered by the running seriesCount, in the order shortfall, Education IRA,
	    // 529 plan, taxable account, skipping any that do not apply; with only a 529 plan its tag
	    // is sampleValues_0.
	    dynGraphParams += makeSampleValuesParamTag(yearData, seriesCount, "shortfall");
	    seriesLabels += ",Shortfall";
	    sampleColors += ",#FF0000";
	    seriesCount++;
	}

        if(calcedPlan.eduIraExists) {
	    dynGraphParams += makeSampleValuesParamTag(yearData, seriesCount, "eduIra");
	    seriesLabels += ",Education IRA";
	    sampleColors += ",#CC33CC";
	    seriesCount++;
	}
        if(calcedPlan.plan529Exists) {
	    dynGraphParams += makeSampleValuesParamTag(yearData, seriesCount, "plan529");
	    seriesLabels += ",529 Plan";
	    sampleColors += ",#0033CC";
	    seriesCount++;
	}
        if(calcedPlan.taxAcctExists) {
	    dynGraphParams += makeSampleValuesParamTag(yearData, seriesCount, "taxAcct");
	    seriesLabels += ",Taxable Account";
	    sampleColors += ",#00CC00";
	    seriesCount++;
	}

	// With no series, no graph tags are stored, although _showgraph has already been set.
	if(seriesCount == 0)
	    return;

	// Each label and color was appended with a leading comma, so dropping the first character
	// leaves a plain comma-separated list.
	seriesLabels = seriesLabels.substring(1);
	sampleColors = sampleColors.substring(1);

	for(int i = 0; i < yearData.length; i++) {
	    // Labels count down to zero: with four years of data they read 3,2,1,0.
	    sampleLabels += "," + (yearData.length-i-1);
	}
	sampleLabels = sampleLabels.substring(1);

	// The remaining tags give the labels, colors, series count and sample count; the combined
	// string is stored for the page to embed.
	dynGraphParams += "<param name=sampleLabels value=\"" + sampleLabels + "\">\n";

	dynGraphParams += "<param name=sampleColors value=\"" + sampleColors + "\">\n";

	dynGraphParams += "<param name=seriesCount value=\"" + seriesCount + "\">\n";

	dynGraphParams += "<param name=sampleCount value=\"" + yearData.length + "\">\n";

	dynGraphParams += "<param name=seriesLabels value=\"" + seriesLabels + "\">\n";

	params.put("_dynGraphParams", dynGraphParams);
    }



    /**
     * Joins every message in errorHash with a paragraph tag before each one; the order follows the
     * hashtable's enumeration, not the order the errors were found, and an empty table gives an
     * empty string.
     */
    public String errorsToString() {
	Enumeration errors = errorHash.elements();
	StringBuffer error = new StringBuffer();
	while (errors.hasMoreElements()) {
	    error.append("<p>" + errors.nextElement());
	}
	return error.toString();
    }


    private void handleSubmitInvestPage() {

	// Each investment field is parsed through IOUtils with errorHash passed in for problems, and
	// percentage fields are scaled by 0.01, so 30 becomes 0.30.
	plan.fedTaxRate = 0.01 * IOUtils.processReqPositiveInputParam
	    ("fedTaxRatePct",
	     (String)params.get("fedTaxRatePct"),
	     " your federal tax rate", errorHash);

	plan.stateTaxRate = 0.01 * IOUtils.processReqPositiveInputParam
	    ("stateTaxRatePct",
	     (String)params.get("stateTaxRatePct"),
	     " your state tax rate", errorHash);

	plan.taxAcctAmt = IOUtils.processReqPositiveInputParam
	    ("taxAcctAmt",
	     (String)params.get("taxAcctAmt"),
	     " current balance on your standard taxable account", errorHash);

	plan.taxAcctAnnContrib = IOUtils.processReqPositiveInputParam
	    ("taxAcctAnnContrib",
	     (String)params.get("taxAcctAnnContrib"),
	     " annual contribution to your standard taxable account", errorHash);

	plan.taxAcctGrowthRate = 0.01 * IOUtils.processReqPositiveInputParam
	    ("taxAcctGrowthRatePct",
	     (String)params.get("taxAcctGrowthRatePct"),
	     " expected annual growth rate on your standard taxable account", errorHash);

	// Only cd, in any case, selects the CD type; any other value or a missing one selects the
	// average mutual fund type.
	if(paramDefined("taxAcctType") && ((String)params.get("taxAcctType")).equalsIgnoreCase("cd"))
	    plan.taxAcctType = CollegePlan.ACCT_TYPE_CD;
	else
	    plan.taxAcctType = CollegePlan.ACCT_TYPE_AVG_MF;

	plan.eduIraAmt = IOUtils.processReqPositiveInputParam
	    ("eduIraAmt",
	     (String)params.get("eduIraAmt"),
	     " current balance on your Coverdell account (formerly Education IRA)", errorHash);

	plan.eduIraAnnContrib = IOUtils.processReqPositiveInputParam
	    ("eduIraAnnContrib",
	     (String)params.get("eduIraAnnContrib"),
	     " annual contribution to your Coverdell account (formerly Education IRA)", errorHash);
	// The limit check runs after parsing and adds its own message under _error_eduIraAnnContrib.
	if(plan.eduIraAnnContrib > CollegePlan.DEF_EDU_IRA_ANN_LIMIT)
	    errorHash.put("_error_eduIraAnnContrib",
			  " Annual contribution to your Coverdell account (formerly Education IRA) " +
			  "cannot exceed $" + CollegePlan.DEF_EDU_IRA_ANN_LIMIT + ".");

	plan.eduIraGrowthRate = 0.01 * IOUtils.processReqPositiveInputParam
	    ("eduIraGrowthRatePct",
	     (String)params.get("eduIraGrowthRatePct"),
	     " expected annual growth rate on your Coverdell account (formerly Education IRA)", errorHash);

	plan.plan529Amt = IOUtils.processReqPositiveInputParam
	    ("plan529Amt",
	     (String)params.get("plan529Amt"),
	     " current balance on your 529 plan account", errorHash);

	plan.plan529AnnContrib = IOUtils.processReqPositiveInputParam
	    ("plan529AnnContrib",
	     (String)params.get("plan529AnnContrib"),
	     " annual contribution to your 529 plan account", errorHash);

	// The lifetime limit is truncated by the cast to long.
	plan.plan529Limit = (long)IOUtils.processReqPositiveInputParam
	    ("plan529Limit",
	     (String)params.get("plan529Limit"),
	     " lifetime contribution limit of your 529 plan account", errorHash);

	plan.plan529GrowthRate = 0.01 * IOUtils.processReqPositiveInputParam
	    ("plan529GrowthRatePct",
	     (String)params.get("plan529GrowthRatePct"),
	     " expected annual growth rate on your 529 plan account", errorHash);

	// Only parent, in any case, selects the parent holder; anything else falls back to student.
	if(paramDefined("plan529AcctHolder") && ((String)params.get("plan529AcctHolder")).equalsIgnoreCase("parent"))
	    plan.plan529AcctHolder = CollegePlan.ACCT_HOLDER_PARENT;
	else
	    plan.plan529AcctHolder = CollegePlan.ACCT_HOLDER_STUDENT;

	plan.otherFundsAmt = IOUtils.processReqPositiveInputParam
	    ("otherFundsAmt",
	     (String)params.get("otherFundsAmt"),
	     " the current total of other funds", errorHash);

	// The how-received choice arrives as a number and is cast to int to match codes such as
	// CollegePlan.GRANT_LUMP_SUM, which is used as its default.
	plan.otherFundsHowReceived = (int)IOUtils.processReqPositiveInputParam
	    ("otherFundsHowReceived",
	     (String)params.get("otherFundsHowReceived"),
	     " how other funds will be received", errorHash);
    }



    private void handleSubmitStudentPage() {
	int yearsUntilCollege;

	// Years until college become the student's current age: 5 years gives COLLEGE_AGE minus 5.
	yearsUntilCollege = (int)IOUtils.processReqPositiveInputParam
	    ("yearsUntilCollege",
	     (String)params.get("yearsUntilCollege"),
	     " the number of years until the student enters college", errorHash);
	// The age is still assigned after a flagged value, but process stops on the non-empty
	// errorHash before anything is calculated.
	if(yearsUntilCollege > CollegePlan.COLLEGE_AGE)
	    errorHash.put("_error_yearsUntilCollege",
			  "The number of years until the student enters college should not be greater than 18.");
	plan.age = CollegePlan.COLLEGE_AGE - yearsUntilCollege;

	// The preset cost is tried first; zero, which initDefaultInput sets as the default, falls back
	// to the required cost typed in by the user.
	plan.schoolAnnCost = IOUtils.processPositiveInputParam
	    ("schoolAnnCost",
	     (String)params.get("schoolAnnCost"),
	     " current annual cost of the college", errorHash);
	if(plan.schoolAnnCost == 0) {
	    plan.schoolAnnCost = IOUtils.processReqPositiveInputParam
		("schoolAnnCostUser",
		 (String)params.get("schoolAnnCostUser"),
		 " current annual cost of the college", errorHash);
	}
	// The zero check adds a message only when parsing the typed cost raised none, so at most one
	// message is kept under that key.
	if(!errorHash.containsKey("_error_schoolAnnCostUser") && plan.schoolAnnCost == 0)
	    errorHash.put("_error_schoolAnnCostUser",
			  "The cost of college should be greater than zero.");
    }

    /**
     * Sets form defaults only for keys missing from params, so submitted values are kept; process
     * calls it on a first visit before anything is parsed.
     */
    protected void initDefaultInput() {

	if(!params.containsKey("schoolAnnCost"))
	    params.put("schoolAnnCost", "0");

	if(!params.containsKey("taxAcctGrowthRatePct"))
	    params.put("taxAcctGrowthRatePct", "8");

	if(!params.containsKey("taxAcctType"))
	    params.put("taxAcctType", "mf");

	if(!params.containsKey("fedTaxRatePct"))
	    params.put("fedTaxRatePct", "30");

	if(!params.containsKey("stateTaxRatePct"))
	    params.put("stateTaxRatePct", "6");

	if(!params.containsKey("eduIraGrowthRatePct"))
	    params.put("eduIraGrowthRatePct", "8");

	if(!params.containsKey("plan529GrowthRatePct"))
	    params.put("plan529GrowthRatePct", "8");

	if(!params.containsKey("plan529Limit"))
	    params.put("plan529Limit", "127,000");

	if(!params.containsKey("plan529AcctHolder"))
	    params.put("plan529AcctHolder", "student");

	if(!params.containsKey("otherFundsHowReceived"))
	    params.put("otherFundsHowReceived", String.valueOf(CollegePlan.GRANT_LUMP_SUM));

    }


    /**
     * Builds one param tag of year-end values for the chosen account, truncated to int; the
     * shortfall series keeps only negative balances and writes 0 for other years, so balances 500
     * and -300 give 0,-300.
     */
    private String makeSampleValuesParamTag(CollegePlanYear[] yearData, int seriesNum, String acctType) {
	int value;
	String values;

	values = "";
	value = 0;

	if(acctType.equals("taxAcct")) {
	    for(int i = 0; i < yearData.length; i++) {
		value = (int)yearData[i].taxAcctAmtYE;
		values += "," + value;
	    }
	}
	else if(acctType.equals("eduIra")) {
	    for(int i = 0; i < yearData.length; i++) {
		value = (int)yearData[i].eduIraAmtYE;
		values += "," + value;
	    }
	}
	else if(acctType.equals("plan529")) {
	    for(int i = 0; i < yearData.length; i++) {
		value = (int)yearData[i].plan529AmtYE;
		values += "," + value;
	    }
	}
	else if(acctType.equals("shortfall")) {
	    for(int i = 0; i < yearData.length; i++) {
		value = (int)(yearData[i].balanceYE < 0 ? yearData[i].balanceYE : 0);
		values += "," + value;
	    }
	}
	else if(acctType.equals("total")) {
	    for(int i = 0; i < yearData.length; i++) {
		value = (int)yearData[i].balanceYE;
		values += "," + value;
	    }
	}
	// Callers pass only the four account types used in doResultPage; with empty yearData or
	// another type, values stays empty and substring(1) throws.
	values = values.substring(1); // chop off initial comma
	return "<param name=sampleValues_" + seriesNum + " value=\"" + values + "\">\n";
    }
    

    public void process(Hashtable params) {
	int state, prevState;
	boolean tabsActive;

	// Stored so that every helper reads its input from this table and writes its output back into
	// it.
	this.params = params;

	tabsActive = params.get("_tabs") != null &&
	    ((String)params.get("_tabs")).equals("active");

	//=====  Determine prevstate and state   ====

	try {
	    // A missing or non-numeric _state ends up in the catch and counts as a first visit.
	    prevState = (new Integer((String)params.get("_state"))).intValue();
	} catch(Exception e) { prevState = UNDEFINED; }

	// The page is chosen by which button came in, either as an image button's .x coordinate or as
	// its plain name, and the student page wins when several are present; with no known button the
	// request restarts on the student page with prevState reset, so defaults load and nothing is
	// parsed.
	if(prevState == UNDEFINED || // initial time here
	   (paramDefined("_studentpage.x") || paramDefined("_studentpage"))) { // from left tab
	    state = STUDENT_PAGE;
	}
	else if((paramDefined("_investpage.x") || paramDefined("_investpage"))) { // from left tab
	    state = INVEST_PAGE;
	}
	else if((paramDefined("_resultpage.x") || paramDefined("_resultpage"))) { // from left tab
	    state = RESULT_PAGE;
	    optimize = paramDefined("_optimize") ||
		paramDefined("_optimize.x");
	    showDetails = paramDefined("_showdetails") ||
		paramDefined("_showdetails.x");
	    // The tabs stay active once the result page has been shown.
	    tabsActive = true; // since result page displayed
	}
	else {
	    state = STUDENT_PAGE;
	    prevState = UNDEFINED;
	}

	// Clean input:
	filterParams();

	//=====  Set up page parameters   ====

	if(tabsActive)
	    params.put("_tabs", "active");
	params.put("_pageToServe", String.valueOf(state));
	params.put("_prevPage", String.valueOf(prevState));


	//=====  Default Values   ====

	if(prevState == UNDEFINED) { // initial time here
	    initDefaultInput();
	    return;
	}


	//=====  Fill in plan info   ====

	switch(prevState){
	// Only the page just left is parsed, so errors refer to the fields the user just saw; leaving
	// the result page parses nothing here.
	case STUDENT_PAGE: // processing just filled out student page
	    handleSubmitStudentPage();
	    break;
	case INVEST_PAGE: // processing just filled out invest page
	    handleSubmitInvestPage();
	    break;
	}


	//=====  Check to see if found errors in prev page   ====

	if(!errorHash.isEmpty()) {
	    params.put("_error", errorsToString());
	    return;
	}

	switch(state){
	case RESULT_PAGE:
	    // re-read all input before calculating the results
	    handleSubmitStudentPage();
	    handleSubmitInvestPage();
	    if(!errorHash.isEmpty()) {
		params.put("_appError", "Lost or Corrupt Input Data.");
		return;
	    }
	    doResultPage();
	    break;
	}
    }// end process()

}// end CollegePlannerInputHandler
