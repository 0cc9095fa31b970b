/*
 * Drives a multi-page retirement planning form: each call to process reads the page just submitted
 * and the button pressed, picks the next page, and writes results, errors and warnings back into
 * the same parameter table. The handleSubmit methods parse one page's fields into the two Retiree
 * objects and the scenario fields, and append any problems to errorStrBuf. doRetirIncPage and
 * doResultPage then compute values for the page about to be shown. Parse order matters: the goal
 * page sets marital status, which gates every spouse field, and the portfolio page sets the
 * inflation rate that the income adjustment factors use. Fields set during process, such as the
 * flags and the error buffer, are never reset afterwards.
 */
package com.zentetec.servlet.tools.retirementplanner;

import com.zentetec.calculator.CalculatorException;
import com.zentetec.calculator.SimpleForecaster;
import com.zentetec.servlet.tools.ToolInputHandler;
import com.zentetec.servlet.tools.util.IOUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Uses the inherited members params, param, paramDescr and nf: paramDescr is set before each parse
 * so that a NumberFormatException message can name the field that failed.
 */
public class RetirementPlannerInputHandler extends ToolInputHandler
{
  /**
   * Page codes: process parses the submitted _state into one of these, publishes the next one as
   * _pageToServe, and treats UNDEFINED as a fresh start that only loads defaults.
   */
  public static final int LOAD_SCENARIO = -1;
  public static final int UNDEFINED = 0;
  public static final int GOAL_PAGE = 1;
  public static final int RETIRINC_PAGE = 2;
  public static final int INVEST_PAGE = 3;
  public static final int PORTFOLIO_PAGE = 4;
  public static final int RESULT_PAGE = 5;
  public static final int RESULT_DETAIL_PAGE = 6;

  /**
   * Yearly contribution limits, read only by the over-limit warnings in handleSubmitInvestPage;
   * the HI values apply from age CLOSE_TO_RETIR_AGE onward, so a 52-year-old saving 10% of 150000
   * (15000) is over the 14000 limit.
   */
  public static final int ANNUAL_401K_LIMIT = 12000;
  public static final int ANNUAL_401K_LIMIT_HI = 14000;
  public static final int ANNUAL_IRA_LIMIT = 3000;
  public static final int ANNUAL_IRA_LIMIT_HI = 3500; // for taxpayers 50 and older
  public static final int CLOSE_TO_RETIR_AGE = 50;

  /**
   * Growth-rate percentiles drawn as bars on the nest-egg graph; the rounded probability of
   * success is kept off these exact values so its own bar label stays distinct.
   */
  public static final int[] percentiles = {10, 50, 90};

  /**
   * Bar colours keyed by the bar label text: the user's own bar is red and each percentile bar,
   * with keys such as "10% chance" built from percentiles, is blue.
   */
  private static Hashtable graphBarColors = new Hashtable(10);
  static
  {
    graphBarColors.put("your chance", "red");
    graphBarColors.put(percentiles[0]+"% chance", "blue");
    graphBarColors.put(percentiles[1]+"% chance", "blue");
    graphBarColors.put(percentiles[2]+"% chance", "blue");
  }

  /**
   * Default scenario values; DEF_INFLATION also seeds the default raise percentages in
   * initDefaultInput.
   */
  public final double DEF_INFLATION = 0.03;
  public final double DEF_ANNUITY_INFLADJ_INTRATE = 0.035;
  public final double DEF_GOAL = 0.0;

  /**
   * The spouse object always exists, but its fields are only parsed and used while
   * person.isMarried() is true.
   */
  private Retiree person;
  private Retiree spouse;

  /**
   * Desired retirement income as a dollar amount and as a percent (kept in percent units, for
   * example 70.0); both are passed unchanged to each RetirementPlanCalculator built in
   * doResultPage.
   */
  private double initIncomeNeed;
  private double initIncomeNeedPercent;

  /**
   * Both are in percent units, parsed from the portfolio choice; the deviation is annual and is
   * rescaled by the average holding time before it reaches the forecaster.
   */
  private double meanGrowthRatePct;
  private double annStDevGrowthRatePct;  // over one year investment holding period
  private String portfolioType;
  /**
   * Fraction, not percent; replaced by _inflationPct when the portfolio page is parsed, so it must
   * be read before the income page's fixed-payment factors are computed.
   */
  private double inflation = DEF_INFLATION; // 0.03
  private double annuityInflAdjIntRate = DEF_ANNUITY_INFLADJ_INTRATE;
  private double goal = DEF_GOAL;
  private int optimMode;
  /**
   * Percentile of the growth-rate forecast that the savings optimizer aims for, read from
   * optimPctile, which defaults to 90 on a fresh start.
   */
  private int optimPctile;

  /**
   * Set by process from the result-page buttons and read by doResultPage to choose between the
   * summary, optimized and yearly-detail outputs.
   */
  private boolean optimize = false;
  private boolean showDetails = false;

  /**
   * Accumulates HTML paragraphs; any content at a checkpoint in process stops further work and is
   * published as _error.
   */
  private StringBuffer errorStrBuf;

  /**
   * Creates both retirees up front and marks the second as the spouse, so the parsers can fill
   * either without null checks.
   */
  public RetirementPlannerInputHandler()
  {
    super();

    person = new Retiree();
    person.setIsSpouse(false);

    spouse = new Retiree();
    spouse.setIsSpouse(true);

    errorStrBuf = new StringBuffer();
  }

  /**
   * Fills only keys that are absent, so values the user already entered survive; the raise default
   * is (int)(inflation*100), which truncates and gives "3" for 0.03.
   */
  protected void initDefaultInput()
  {
    if (!params.containsKey("AgeRetire"))
      params.put("AgeRetire", "65");

    if (!params.containsKey("AgeRetireSpouse"))
      params.put("AgeRetireSpouse", "65");

    if (!params.containsKey("AgeOfDeath"))
      params.put("AgeOfDeath", "85");

    if (!params.containsKey("AgeOfDeathSpouse"))
      params.put("AgeOfDeathSpouse", "85");

    if (!params.containsKey("SocSecAge"))
      params.put("SocSecAge", "65");

    if (!params.containsKey("SocSecAgeSpouse"))
      params.put("SocSecAgeSpouse", "65");

    if (!params.containsKey("PensionAge"))
      params.put("PensionAge", "65");

    if (!params.containsKey("PensionAgeSpouse"))
      params.put("PensionAgeSpouse", "65");

    if (!params.containsKey("OtherRetirIncAge"))
      params.put("OtherRetirIncAge", "65");

    if (!params.containsKey("OtherRetirIncAgeSpouse"))
      params.put("OtherRetirIncAgeSpouse", "65");

    if (!params.containsKey("IncomeRaisePct"))
      params.put("IncomeRaisePct", ""+(int)(inflation*100));

    if (!params.containsKey("IncomeRaisePctSpouse"))
      params.put("IncomeRaisePctSpouse", ""+(int)(inflation*100));

    if (!params.containsKey("IncomeDesiredAtRetirPct"))
      params.put("IncomeDesiredAtRetirPct", "70");

    if (!params.containsKey("SocSecSurvivorPct"))
      params.put("SocSecSurvivorPct", "50");

    if (!params.containsKey("SocSecSurvivorPctSpouse"))
      params.put("SocSecSurvivorPctSpouse", "50");

    if (!params.containsKey("fedTaxRatePct"))
      params.put("fedTaxRatePct", "30");

    if (!params.containsKey("stateTaxRatePct"))
      params.put("stateTaxRatePct", "6");

    if (!params.containsKey("optimPctile"))
      params.put("optimPctile", "90");
  }

  /**
   * Flow: decide the next page from the button, publish page codes, parse the page just submitted,
   * stop on errors or warnings, then re-parse earlier pages from the carried-over fields and
   * compute what the next page needs.
   */
  public void process(Hashtable params)
  {
    this.params = params;

    // Tabs stay active only when the request already says so, or once a result page is requested.
    boolean tabsActive = (params.get("_tabs") != null) ? ((String)params.get("_tabs")).equals("active") : false;

    int prevState;
    int state;

    try
    {
      // Any failure here, including a missing _state, which makes the Integer constructor throw,
      // is treated as a first visit.
      prevState = new Integer((String)params.get("_state")).intValue();
    }
    catch (Exception e)
    {
      prevState = UNDEFINED;
    }

    // determine next page to serve
    if (prevState == UNDEFINED || paramDefined("_goalspage.x") || paramDefined("_goalspage"))
    {
      state = GOAL_PAGE;
    }
    else if (paramDefined("_retirincpage.x") || paramDefined("_retirincpage"))
    {
      state = RETIRINC_PAGE;
      // Asks the income page to show its pension section by passing showPension on to the
      // renderer.
      if (paramDefined("_expandRetirIncForm"))
        params.put("showPension", "1");
    }
    else if (paramDefined("_investpage.x") || paramDefined("_investpage"))
      state = INVEST_PAGE;
    else if (paramDefined("_portfoliopage.x") || paramDefined("_portfoliopage"))
      state = PORTFOLIO_PAGE;
    else if (paramDefined("_resultpage.x") || paramDefined("_resultpage"))
    {
      // Optimization needs an optimize button and no _unoptimized key, so _unoptimized overrides
      // any optimize request.
      optimize = !paramDefined("_unoptimized") && (paramDefined("_optimize") || paramDefined("_optimize.x"));
      showDetails = paramDefined("_showdetails") || paramDefined("_showdetails.x");
      if (showDetails)
        state = RESULT_DETAIL_PAGE;
      else
        state = RESULT_PAGE;

      tabsActive = true;
    }
    else // no page button recognized: start over at the goal page
    {
      // Resetting prevState as well makes an unknown submission behave like a first visit:
      // defaults are loaded and nothing from the previous page is parsed.
      state = GOAL_PAGE;
      prevState = UNDEFINED;
    }

    filterParams();

    if (tabsActive)
      params.put("_tabs", "active");

    // Both codes are published before any parsing, so they are present even when processing stops
    // early with an error.
    params.put("_pageToServe", String.valueOf(state));
    params.put("_prevPage", String.valueOf(prevState));

    // Process previous submittals
    if (prevState == UNDEFINED)
    {
      // On a first visit there is nothing to parse; defaults are loaded and no results are
      // computed.
      initDefaultInput();
      return;
    }

    // The income and invest pages hold spouse fields, so the goal page is parsed first to set
    // marital status; the portfolio and result pages have no spouse fields and are parsed alone.
    switch (prevState)
    {
      case GOAL_PAGE:
        handleSubmitGoalPage();
        break;
      case RETIRINC_PAGE:
        handleSubmitGoalPage();
        handleSubmitRetirIncPage();
        break;
      case INVEST_PAGE:
        handleSubmitGoalPage();
        handleSubmitInvestPage();
        break;
      case PORTFOLIO_PAGE:
        handleSubmitPortfolioPage();
        break;
      case RESULT_PAGE:
      case RESULT_DETAIL_PAGE:
        handleSubmitResultPage();
        break;
    }

    // Errors in the page just submitted stop here, before any computation for the next page;
    // _pageToServe is already set.
    if (errorStrBuf.length() > 0)
    {
      params.put("_error", errorStrBuf.toString());

      return;
    }

    // A warning from the invest page also stops here, so the user sees it before any further
    // computation.
    if (params.containsKey("_warning"))
    {
      return;
    }

    // Forward to next page to be served
    switch (state)
    {
      // The income page shows Social Security estimates, which need ages, salary and raise from
      // the goal page.
      case RETIRINC_PAGE:
        handleSubmitGoalPage();
        if (errorStrBuf.length() > 0 || params.containsKey("_warning"))
        {
          // Errors at this point come from fields carried over from earlier pages rather than from
          // the page just typed, so they are reported as a single application error instead of
          // per-field messages.
          params.put("_appError", "Lost or Corrupt Input Data.");
          return;
        }
        doRetirIncPage();

        break;
      case RESULT_PAGE:
      case RESULT_DETAIL_PAGE:
        handleSubmitGoalPage();
        handleSubmitPortfolioPage(); // the inflation rate comes first: the income page's factors use it
        // Income parsing needs marital status from the goal page and inflation from the portfolio
        // page, so both come first.
        handleSubmitRetirIncPage();
        handleSubmitInvestPage();
        if (errorStrBuf.length() > 0 || params.containsKey("_warning"))
        {
          params.put("_appError", "Lost or Corrupt Input Data.");
          return;
        }
        doResultPage();

        break;
    }

    // Catches errors raised while building the next page, such as a zero nest egg or a
    // CalculatorException from doResultPage.
    if (errorStrBuf.length() > 0)
    {
      params.put("_error", errorStrBuf.toString());

      return;
    }
  }

  /**
   * Reads the goal page into person and spouse. A missing required field appends a message and
   * parsing continues, but the first unparsable number jumps to the catch, and later fields on the
   * page are then not read.
   */
  private void handleSubmitGoalPage()
  {
    try
    {
      paramDescr = "your spouse's current age";
      boolean married;

      // Married means a non-blank spouse age; the value is left in param for the zero check below.
      if (((param = (String)params.get("AgeCurrentSpouse")) != null) && !((String)params.get("AgeCurrentSpouse")).trim().equals(""))
        married = true;
      else
        married = false;

      if (married)
        if ((Integer.parseInt(IOUtils.stripPositiveNumString(param)) == 0)) // check for 0
          married = false;

      person.setMarried(married);

      paramDescr = "your current age";
      // Required: a blank current age adds a message, and person keeps whatever age it held
      // before.
      if ((param = (String)params.get("AgeCurrent")) != null && !((String)params.get("AgeCurrent")).equals(""))
        person.setAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
      else
      {
        errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
      }

      // retirement age
      paramDescr = "the age when you will retire";
      if ((param = (String)params.get("AgeRetire")) != null && !((String)params.get("AgeRetire")).equals(""))
        person.setRetirAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
      else
      {
        errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
      }

      // death age
      paramDescr = "the age you expect to live to";
      if ((param = (String)params.get("AgeOfDeath")) != null && !((String)params.get("AgeOfDeath")).equals(""))
        person.setDeathAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
      else
      {
        errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
      }

      // income
      paramDescr = "your current annual income";
      // Income is optional; blank means 0.0, which also gives the 401(k) warning a zero base.
      if ((param = (String)params.get("IncomeCurrent")) != null && !((String)params.get("IncomeCurrent")).equals(""))
        person.setSalary(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
      else
        person.setSalary(0.0);

      // raise
      if ((param = (String)params.get("IncomeRaisePct")) != null)
        person.setRaise(new Double(IOUtils.stripNumString(param)).doubleValue()/100.0);

      if (person.isMarried())
      {
        // current age
        paramDescr = "your spouse's current age";
        // Read without a blank check, because the married test above already proved this field is
        // non-blank.
        spouse.setAge(new Integer(IOUtils.stripPositiveNumString((String)params.get("AgeCurrentSpouse"))).intValue());

        // retirement age
        paramDescr = "the age when your spouse will retire";
        if ((param = (String)params.get("AgeRetireSpouse")) != null && !((String)params.get("AgeRetireSpouse")).equals(""))
          spouse.setRetirAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
        else
        {
          errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
        }

        // death age
        paramDescr = "the age you expect your spouse to live to";
        if ((param = (String)params.get("AgeOfDeathSpouse")) != null && !((String)params.get("AgeOfDeathSpouse")).equals(""))
          spouse.setDeathAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
        else
        {
          errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
        }

        // current income
        paramDescr = "your spouse's current annual income";
        if ((param = (String)params.get("IncomeCurrentSpouse")) != null && !((String)params.get("IncomeCurrentSpouse")).equals(""))
          spouse.setSalary(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
        else
          spouse.setSalary(0.0);

        // raise
        if ((param = (String)params.get("IncomeRaisePctSpouse")) != null)
          spouse.setRaise(new Double(IOUtils.stripNumString(param)).doubleValue()/100.0);
      }

      // desired income percent at retirement
      if ((param = (String)params.get("IncomeDesiredAtRetirPct")) != null)
        initIncomeNeedPercent = new Double(IOUtils.stripPositiveNumString(param)).doubleValue();

      // desired income amount at retirement
      paramDescr = "the dollar amount you want in retirement";
      // Optional; blank gives 0.0.
      if ((param = (String)params.get("IncomeDesiredAtRetirAmt")) != null && !((String)params.get("IncomeDesiredAtRetirAmt")).equals(""))
        initIncomeNeed = new Double(IOUtils.stripPositiveNumString(param)).doubleValue();
      else
        initIncomeNeed = 0.0;
    }
    catch(NumberFormatException nfe)
    {
      errorStrBuf.append("<p>You have entered an invalid number for "+paramDescr+".");
    }

    // Runs even after parse errors, so a CalculatorException message can be added to the field
    // messages; the spouse is only initialised when married.
    try
    {
      person.initAge1();
      if (person.isMarried())
        spouse.initAge1();
    }
    catch (CalculatorException e)
    {
      errorStrBuf.append("<p>"+e.getMessage());
    }
  }

  /**
   * Reads the income page: start ages are required, amounts default to 0.0, survivor percents
   * become fractions, and each fixed payment gets an adjustment factor based on the current
   * inflation field.
   */
  private void handleSubmitRetirIncPage()
  {
    try
    {
      // SS age
      paramDescr = "the age when your social security payments will commence";
      if ((param = (String)params.get("SocSecAge")) != null && !((String)params.get("SocSecAge")).equals(""))
        person.setSocSecAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
      else
      {
        errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
      }

      // pension age
      paramDescr = "the age when your pension payments will commence";
      if ((param = (String)params.get("PensionAge")) != null && !((String)params.get("PensionAge")).equals(""))
        person.setPensionAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
      else
      {
        errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
      }

      // other retir income age
      paramDescr = "the age when payments of your other retirement income will commence";
      if ((param = (String)params.get("OtherRetirIncAge")) != null && !((String)params.get("OtherRetirIncAge")).equals(""))
        person.setOtherRetIncAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
      else
      {
        errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
      }

      // SS benefit
      paramDescr = "your expected annual Social Security benefit";
      if ((param = (String)params.get("SocSecBenefit")) != null && !((String)params.get("SocSecBenefit")).equals(""))
        person.setSocSec(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
      else
        person.setSocSec(0.0);

      // SS benefit survivor rate
      if ((param = (String)params.get("SocSecSurvivorPct")) != null)
        person.setSocSecSurvivFactor(new Double(IOUtils.stripPositiveNumString(param)).doubleValue()/100.0); // unsigned

      // pension income
      paramDescr = "your annual pension income";
      if ((param = (String)params.get("PensionIncome")) != null && !((String)params.get("PensionIncome")).equals(""))
        person.setPension(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
      else
        person.setPension(0.0);

      // pension survivor factor
      if ((param = (String)params.get("PensionSurvivorPct")) != null)
        person.setPensionSurvivFactor(new Double(IOUtils.stripPositiveNumString(param)).doubleValue()/100.0); // unsigned

      // pension infl adjustable
      if ((param = (String)params.get("PensionInflAdj")) != null && param.equals("no"))
        person.setPensionAdjFactor(1.0/(1+inflation));
      else
        person.setPensionAdjFactor(1.0);

      // other retir income
      paramDescr = "your other expected annual retirement income";
      if ((param = (String)params.get("OtherRetirInc")) != null && !((String)params.get("OtherRetirInc")).equals(""))
        person.setOtherRetInc(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
      else
        person.setOtherRetInc(0.0);

      // other retir income survivor factor
      if ((param = (String)params.get("OtherSurviorPct")) != null)
        person.setOtherRetIncSurvivFactor(new Double(IOUtils.stripPositiveNumString(param)).doubleValue()/100.0); // unsigned

      // other retir income infl adjustable
      if ((param = (String)params.get("OtherInflAdj")) != null && param.equals("no"))
        person.setOtherRetIncAdjFactor(1.0/(1+inflation));
      else
        person.setOtherRetIncAdjFactor(1.0);

      // Spouse income fields mirror the person's and are read only when married, as set by the
      // goal page.
      if (person.isMarried())
      {
        // SS age
        paramDescr = "the age when your spouse's social security payments will commence";
        if ((param = (String)params.get("SocSecAgeSpouse")) != null && !((String)params.get("SocSecAgeSpouse")).equals(""))
          spouse.setSocSecAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
        else
        {
          errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
        }

        // pension age
        paramDescr = "the age when your spouse's pension payments will commence";
        if ((param = (String)params.get("PensionAgeSpouse")) != null && !((String)params.get("PensionAgeSpouse")).equals(""))
          spouse.setPensionAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
        else
        {
          errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
        }

        // other retir income age
        paramDescr = "the age when payments of your spouse's other retirement income will commence";
        if ((param = (String)params.get("OtherRetirIncAgeSpouse")) != null && !((String)params.get("OtherRetirIncAgeSpouse")).equals(""))
          spouse.setOtherRetIncAge(new Integer(IOUtils.stripPositiveNumString(param)).intValue());
        else
        {
          errorStrBuf.append("<p>You didn't specify "+paramDescr+".");
        }

        // SS benefit
        paramDescr = "your spouse's expected annual Social Security benefit";
        if ((param = (String)params.get("SocSecBenefitSpouse")) != null && !((String)params.get("SocSecBenefitSpouse")).equals(""))
          spouse.setSocSec(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
        else
          spouse.setSocSec(0.0);

        // SS benefit survivor rate
        if ((param = (String)params.get("SocSecSurvivorPctSpouse")) != null)
          spouse.setSocSecSurvivFactor(new Double(IOUtils.stripPositiveNumString(param)).doubleValue()/100.0); // unsigned

        // pension income
        paramDescr = "your spouse's annual pension income";
        if ((param = (String)params.get("PensionIncomeSpouse")) != null && !((String)params.get("PensionIncomeSpouse")).equals(""))
          spouse.setPension(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
        else
          spouse.setPension(0.0);

        // pension survivor factor
        if ((param = (String)params.get("PensionSurvivorPctSpouse")) != null)
          spouse.setPensionSurvivFactor(new Double(IOUtils.stripPositiveNumString(param)).doubleValue()/100.0); // unsigned

        // pension infl adjustable
        if ((param = (String)params.get("PensionInflAdjSpouse")) != null && param.equals("no"))
          spouse.setPensionAdjFactor(1.0/(1+inflation));
        else
          spouse.setPensionAdjFactor(1.0);

        // other retir income
        paramDescr = "your spouse's other expected annual retirement income";
        if ((param = (String)params.get("OtherRetirIncSpouse")) != null && !((String)params.get("OtherRetirIncSpouse")).equals(""))
          spouse.setOtherRetInc(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
        else
          spouse.setOtherRetInc(0.0);

        // other retir income survivor factor
        if ((param = (String)params.get("OtherSurviorPctSpouse")) != null)
          spouse.setOtherRetIncSurvivFactor(new Double(IOUtils.stripPositiveNumString(param)).doubleValue()/100.0); // unsigned

        // other retir income infl adjustable
        if ((param = (String)params.get("OtherInflAdjSpouse")) != null && param.equals("no"))
          spouse.setOtherRetIncAdjFactor(1.0/(1+inflation));
        else
          spouse.setOtherRetIncAdjFactor(1.0);
      }
    }
    catch(NumberFormatException nfe)
    {
      errorStrBuf.append("<p>You have entered an invalid number for "+paramDescr+".");
    }

    try
    {
      // Runs even after parse errors, so CalculatorException messages from initAge2 join the field
      // messages.
      person.initAge2();
      if (person.isMarried())
        spouse.initAge2();
    }
    catch (CalculatorException e)
    {
      errorStrBuf.append("<p>"+e.getMessage());
    }
  }

  /**
   * Reads savings balances, contributions and tax rates; on a parse error it returns before the
   * contribution-limit warnings, which would otherwise run on partly read data.
   */
  private void handleSubmitInvestPage()
  {
    try
    {
      // 401(k)
      paramDescr = "the current value of your 401(k) or 403(b) plan";
      if ((param = (String)params.get("curBalance401k")) != null && !((String)params.get("curBalance401k")).equals(""))
        person.setInit401(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
      else
        person.setInit401(0.0);

      // contrib pct
      if ((param = (String)params.get("p401kPct")) != null)
        person.setPortionSalTo401(new Double(IOUtils.stripPositiveNumString(param)).doubleValue()/100.0); // unsigned

      // company match
      paramDescr = "your company's 401K plan match";
      if ((param = (String)params.get("p401kCompanyPct")) != null)
      {
        // The match is a fraction of the employee's own rate: 6% contributed with a 50% match
        // gives 0.06 × 0.5 = 0.03 of salary from the employer.
        double portionContribMatch = .01*new Double(IOUtils.stripPositiveNumString(param)).doubleValue(); // portion of employee's contribution % that company contributes
        person.setPortionSalTo401Empl(person.getPortionSalTo401()*portionContribMatch);
      }
      else
        person.setPortionSalTo401Empl(0.0);

      // IRA
      paramDescr = "the current total value of your IRAs, SEPs and Keoghs";
      if ((param = (String)params.get("curBalanceIRA")) != null && !((String)params.get("curBalanceIRA")).equals(""))
        person.setInitIRA(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
      else
        person.setInitIRA(0.0);

      // cont yearly to ira
      paramDescr = "the amount you contribute yearly to IRAs, SEPs and Keoghs";
      if ((param = (String)params.get("annContribIRA")) != null && !((String)params.get("annContribIRA")).equals(""))
        person.setContToIRA(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
      else
        person.setContToIRA(0.0);

      // other ret savings
      paramDescr = "the current total value of all other retirement savings";
      if ((param = (String)params.get("curBalanceOtherRetSav")) != null && !((String)params.get("curBalanceOtherRetSav")).equals(""))
        person.setInitOtherRetSav(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
      else
        person.setInitOtherRetSav(0.0);

      // contrib
      paramDescr = "the amount you contribute yearly to all other retirement savings";
      if ((param = (String)params.get("annContribOtherRetSav")) != null && !((String)params.get("annContribOtherRetSav")).equals(""))
        person.setContToOtherRetSav(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
      else
        person.setContToOtherRetSav(0.0);

      // tax rates
      if ((param = (String)params.get("fedTaxRatePct")) != null)
        person.setFedTaxRate(.01*(new Double(IOUtils.stripPositiveNumString(param)).doubleValue())); // unsigned

      if ((param = (String)params.get("stateTaxRatePct")) != null)
        person.setStateTaxRate(.01*(new Double(IOUtils.stripPositiveNumString(param)).doubleValue())); // unsigned

      if (person.isMarried())
      {
        // 401(k)
        paramDescr = "the current value on your spouse's 401(k) or 403(b) plan";
        if ((param = (String)params.get("curBalance401kSpouse")) != null && !((String)params.get("curBalance401kSpouse")).equals(""))
          spouse.setInit401(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
        else
          spouse.setInit401(0.0);

        // contrib pct
        if ((param = (String)params.get("p401kPctSpouse")) != null)
          spouse.setPortionSalTo401(new Double(IOUtils.stripPositiveNumString(param)).doubleValue()/100.0); // unsigned

        // company match
        paramDescr = "your spouses's company's 401K plan match";
        if ((param = (String)params.get("p401kCompanyPctSpouse")) != null)
        {
          double portionContribMatch = .01*new Double(IOUtils.stripPositiveNumString(param)).doubleValue(); // portion of employee's contribution % that company contributes
          spouse.setPortionSalTo401Empl(spouse.getPortionSalTo401()*portionContribMatch);
        }
        else
          spouse.setPortionSalTo401Empl(0.0);

        // IRA
        paramDescr = "the current total value of your spouse's IRAs, SEPs and Keoghs";
        if ((param = (String)params.get("curBalanceIRASpouse")) != null && !((String)params.get("curBalanceIRASpouse")).equals(""))
          spouse.setInitIRA(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
        else
          spouse.setInitIRA(0.0);

        // yearly contrib
        paramDescr = "the amount your spouse contributes yearly to IRAs, SEPs and Keoghs";
        if ((param = (String)params.get("annContribIRASpouse")) != null && !((String)params.get("annContribIRASpouse")).equals(""))
          spouse.setContToIRA(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
        else
          spouse.setContToIRA(0.0);
      }
    }
    catch(NumberFormatException nfe)
    {
      errorStrBuf.append("<p>You have entered an invalid number for "+paramDescr+".");

      return;
    }

    // warn once about 401(k) contributions above the annual limit
    if (!params.containsKey("warned401kOverLimit"))
    {
      int limit;
      // Dollar contribution is portion times salary: age 45 with 10% of 130000 = 13000 exceeds
      // 12000 and raises the warning.
      limit = person.getAge() >= CLOSE_TO_RETIR_AGE? ANNUAL_401K_LIMIT_HI : ANNUAL_401K_LIMIT;
      if (person.getPortionSalTo401()*person.getSalary() > limit)
      {
        params.put("_warning", "1");
        params.put("_warn401kOverLimit", "1");
      }

      // The spouse's limit is computed regardless of marital status, but it only matters inside
      // the married check.
      limit = spouse.getAge() >= CLOSE_TO_RETIR_AGE? ANNUAL_401K_LIMIT_HI : ANNUAL_401K_LIMIT;
      if (person.isMarried() && spouse.getPortionSalTo401()*spouse.getSalary() > limit)
      {
        // The wording depends on whether the person also exceeded the limit, which is known from
        // _warn401kOverLimit set just above.
        if (params.containsKey("_warn401kOverLimit"))
          params.put("_four_your_spouse_warn401k", " for yourself and your spouse");
        else
          params.put("_four_your_spouse_warn401k", " for your spouse");
        params.put("_warning", "1");
        params.put("_warn401kOverLimit", "1");
      }
    }

    // warn once about IRA contributions above the annual limit
    if (!params.containsKey("warnedIRAOverLimit"))
    {
      int limit;
      // IRA contributions are entered in dollars, so they are compared directly with the limit,
      // with no salary involved.
      limit = person.getAge() >= CLOSE_TO_RETIR_AGE? ANNUAL_IRA_LIMIT_HI : ANNUAL_IRA_LIMIT;
      if (person.getContToIRA() > limit)
      {
        params.put("_warning", "1");
        params.put("_warnIRAOverLimit", "1");
      }

      limit = spouse.getAge() >= CLOSE_TO_RETIR_AGE? ANNUAL_IRA_LIMIT_HI : ANNUAL_IRA_LIMIT;
      if (person.isMarried() && spouse.getContToIRA() > limit)
      {
        if (params.containsKey("_warnIRAOverLimit"))
          params.put("_four_your_spouse_warnIRA", " for yourself and your spouse");
        else
          params.put("_four_your_spouse_warnIRA", " for your spouse");
        params.put("_warning", "1");
        params.put("_warnIRAOverLimit", "1");
      }
    }
  }

  /**
   * Reads the portfolio choice and the two rate settings. The portfolio value is expected as type,
   * mean and deviation joined by two '|' separators, for example "balanced|8|12" gives type
   * balanced, mean 8.0 and deviation 12.0.
   */
  private void handleSubmitPortfolioPage()
  {
    try
    {
      // portfolio: "type|mean growth rate|std deviation"
      String portfolio;
      // indexOf('|') > 0 also rejects a value that starts with '|', that is, one with an empty
      // type.
      if ((portfolio = (String)params.get("portfolio")) != null && !portfolio.equals("") && portfolio.indexOf('|') > 0)
      {
        portfolioType = portfolio.substring(0, portfolio.indexOf('|'));
        String s1 = portfolio.substring(portfolio.indexOf('|')+1, portfolio.lastIndexOf('|'));
        String s2 = portfolio.substring(portfolio.lastIndexOf('|')+1);
        paramDescr = "expected growth rate of your investments";
        meanGrowthRatePct = (new Double(s1)).doubleValue();
        paramDescr = "expected annual standard deviation of your investments";
        annStDevGrowthRatePct = (new Double(s2)).doubleValue();
      }
      else
      {
        errorStrBuf.append("<p>You didn't select the portfolio type for your investments.");
      }

      // inflation
      paramDescr = "the rate of inflation";
      if ((param = (String)params.get("_inflationPct")) != null)
        inflation = 0.01*new Integer(IOUtils.stripPositiveNumString(param)).intValue(); // unsigned

      // infl adj annuity int rate
      paramDescr = "the inflation adjusted interest rate of the spending phase annuity";
      if ((param = (String)params.get("_annuityInflAdjIntRatePct")) != null)
        annuityInflAdjIntRate = 0.01*new Integer(IOUtils.stripPositiveNumString(param)).intValue(); // unsigned
    }
    catch(NumberFormatException nfe)
    {
      errorStrBuf.append("<p>You have entered an invalid number for "+paramDescr+".");
    }
  }

  /**
   * The result page carries only the target percentile; everything else is re-read from earlier
   * pages' fields in process.
   */
  private void handleSubmitResultPage()
  {
    try
    {
      paramDescr = "the desired probability of reaching goal";
      // A missing key leaves optimPctile unchanged, and it keeps that value into the result
      // computation.
      if ((param = (String)params.get("optimPctile")) != null)
        optimPctile = new Integer(IOUtils.stripPositiveNumString(param)).intValue(); // unsigned
    }
    catch(NumberFormatException nfe)
    {
      errorStrBuf.append("<p>You have entered an invalid number for "+paramDescr+".");
    }
  }

  /**
   * Prepares the income page: an entered Social Security benefit is kept as is, otherwise a start
   * age and an estimated benefit are written back into the form fields.
   */
  private void doRetirIncPage()
  {
    if ((param = (String)params.get("SocSecBenefit")) != null && !((String)params.get("SocSecBenefit")).equals(""))
      person.setSocSec(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
    else
    {
      // no benefit entered: estimate it, starting between ages 62 and 70
      if (person.getRetirAge() < Retiree.MIN_SS_AGE)
        person.setSocSecAge(Retiree.MIN_SS_AGE);
      else if (person.getRetirAge() > Retiree.MAX_SS_AGE)
        person.setSocSecAge(Retiree.MAX_SS_AGE);
      else
        person.setSocSecAge(person.getRetirAge());

      params.put("SocSecAge", String.valueOf(person.getSocSecAge()));

      // The estimate is truncated to whole dollars and only written into params; it reaches the
      // retiree when the income page is submitted and parsed.
      params.put("SocSecBenefit", nf.format((long)Retiree.estimateSSBenefit(inflation, person.getAge(), person.getSocSecAge(), person.getSalary(), person.getRaise())));
    }
    if (person.isMarried())
    {
      if ((param = (String)params.get("SocSecBenefitSpouse")) != null && !((String)params.get("SocSecBenefitSpouse")).equals(""))
        spouse.setSocSec(new Double(IOUtils.stripPositiveNumString(param)).doubleValue());
      else
      {
        if (spouse.getRetirAge() < Retiree.MIN_SS_AGE)
          spouse.setSocSecAge(Retiree.MIN_SS_AGE);
        else if (spouse.getRetirAge() > Retiree.MAX_SS_AGE)
          spouse.setSocSecAge(Retiree.MAX_SS_AGE);
        else
          spouse.setSocSecAge(spouse.getRetirAge());

        params.put("SocSecAgeSpouse", String.valueOf(spouse.getSocSecAge()));

        params.put("SocSecBenefitSpouse", nf.format((long)Retiree.estimateSSBenefit(inflation, spouse.getAge(), spouse.getSocSecAge(), spouse.getSalary(), spouse.getRaise())));
      }
    }
  }

  /**
   * Builds the result page. The summary view computes the target nest egg and percentile outcomes;
   * the optimized view adjusts yearly savings to reach optimPctile; either view can instead end
   * with a yearly detail table. A CalculatorException anywhere becomes an error message.
   */
  private void doResultPage()
  {
    // Template flags: exactly one of each pair is set, so the page can show or hide sections by
    // key presence.
    if (showDetails)
      params.put("_showdetails", "1");
    else
      params.put("_hidedetails", "1");

    if (optimize)
      params.put("_optimized", "1");
    else
      params.put("_unoptimized", "1");

    if (person.isMarried())
    {
      params.put("_married", "1");
      params.put("_and_your_spouse", " and your spouse ");
    }

    try
    {
      // Both retirees are initialised before cloning, so every calculator below starts from
      // initialised copies.
      person.init();
      if (person.isMarried())
        spouse.init();

      double targetAmtAtRetir = 0;

      // Target Amt, Income need (theoretical)
      if (!showDetails) // do for !optimize too
      {
        // Clones with all savings removed let the calculator solve for the total savings needed,
        // without changing person or spouse.
        Retiree tmpPerson = (Retiree)person.clone();
        tmpPerson.removeAllSavings();
        Retiree tmpSpouse = (Retiree)spouse.clone();
        tmpSpouse.removeAllSavings();
        RetirementPlanCalculator tmpCalc = new RetirementPlanCalculator(tmpPerson, tmpSpouse, inflation, annuityInflAdjIntRate, 0.01*meanGrowthRatePct, initIncomeNeed, initIncomeNeedPercent, goal);

        params.put("_retirYear", ""+tmpCalc.getRetirYear());

        if (tmpCalc.spouseRetiresFirst())
          params.put("_first_one_retires", " your spouse retires");
        else
          params.put("_first_one_retires", " you retire");

        tmpCalc.optimize("savings"); // needed before reading the nest egg at retirement
        targetAmtAtRetir = tmpCalc.getNestEggAtRetir();

        params.put("_targetAmtAtRetir", nf.format((long)targetAmtAtRetir));
        // Converts to future dollars: 500000 at 3% inflation over 20 years gives 500000 × 1.03^20,
        // about 903056.
        double targetAmtAtRetirInflDoll = targetAmtAtRetir * Math.pow(1+inflation, tmpCalc.getYearsUntilRetire());
        params.put("_targetAmtAtRetirInflDoll", nf.format((long)targetAmtAtRetirInflDoll));

        double incomeNeedAtRetir = tmpCalc.getRetirIncome();
        // Same future-dollar conversion, applied to the income needed in the first retirement
        // year.
        double incomeNeedAtRetirInflDoll = incomeNeedAtRetir * Math.pow(1+inflation, tmpCalc.getYearsUntilRetire());
        params.put("_incomeNeedAtRetir", nf.format((long)incomeNeedAtRetir));
        params.put("_incomeNeedAtRetirInflDoll", nf.format((long)incomeNeedAtRetirInflDoll));
      }

      // The main calculation also works on clones, so person.contToOtherRetSav still holds the
      // user's entry when the optimizer restores it below.
      RetirementPlanCalculator calc = new RetirementPlanCalculator((Retiree)person.clone(), (Retiree)spouse.clone(), inflation, annuityInflAdjIntRate, 0.01*meanGrowthRatePct, initIncomeNeed, initIncomeNeedPercent, goal);

      calc.calculate();
      // A zero nest egg is rejected through the catch below, which turns it into a user error
      // message.
      if (calc.getNestEggAtRetir() == 0)
        throw new CalculatorException("Retirement planner assumes that you will save at least something before you retire. Please make adjustments.");

      // Details without optimization show the yearly table at the mean growth rate, which is
      // labelled as a 50% probability.
      if (!(optimize) && showDetails)
      {
        showDetails(params, calc);
        params.put("_detailsGrowthRatePct", nf.format(meanGrowthRatePct));
        params.put("_detailsProbab", "50");

        return;
      }

      // continue if optimize or not showDetails
      double stDevGrowthRatePct = annStDevGrowthRatePct/Math.sqrt(calc.calcAvrgInvestHoldTime());

      SimpleForecaster forecaster = new SimpleForecaster(meanGrowthRatePct, stDevGrowthRatePct);

      String cashFlowGraphParams = "";
      int optimStatus = 0;

      // Optimize (compute)
      if (optimize)
      {
        double optimPctileGrowthRate = 0;

        // adjust other retirement savings until the plan holds at optimPctile
        int count = 0;
        // At most four rounds: each sets growth to the optimPctile percentile, recalculates,
        // solves for a savings adjustment and folds it into the other-savings contribution. It
        // stops early once the adjustment is under 50 dollars; otherwise it clears the adjustment
        // and re-scales the deviation, because the holding time depends on contributions.
        while(count++ < 4 && optimStatus == RetirementPlanCalculator.OPTIM_SUCCESS)
        {
          optimPctileGrowthRate = .01*forecaster.getXPercentilePoint(optimPctile);

          calc.setGrowthRate(optimPctileGrowthRate);
          calc.calculate();
          optimStatus = calc.optimize("savings");
          calc.setContToOtherRetSav(calc.getContToOtherRetSav() + calc.getSavingsOptimAdj());

          if (Math.abs(calc.getSavingsOptimAdj()) < 50)
            break;

          calc.setSavingsOptimAdj(0.0);
          forecaster.setStDev(annStDevGrowthRatePct/Math.sqrt(calc.calcAvrgInvestHoldTime()));
        }

        // Total adjustment is the final contribution minus the user's entry: 5000 entered and 7300
        // reached gives +2300.
        double finalSavOptimAdj = calc.getContToOtherRetSav() - person.contToOtherRetSav;
        calc.setContToOtherRetSav(person.contToOtherRetSav); // restore the value the user entered

        // Recalculates with the user's own contribution and no adjustment, to produce the
        // unadjusted series 0 of the cash-flow graph.
        calc.clearOptimizations();
        calc.calculate();

        cashFlowGraphParams += makeSampleValuesParamTag(calc.getYear(), 0, "nestEggYE");
        // A positive adjustment gets an explicit '+', while a negative one already prints its '-',
        // so labels read like "+2300 / year" or "-800 / year".
        if (finalSavOptimAdj > 0)
          cashFlowGraphParams += "<param name=seriesLabels value=\"unadjusted,+"+(long)finalSavOptimAdj+" / year\">\n";
        else
          cashFlowGraphParams += "<param name=seriesLabels value=\"unadjusted,"+(long)finalSavOptimAdj+" / year\">\n";

        // Re-applies the total adjustment so that later reads, including the series 1 values,
        // reflect the optimized plan.
        calc.setSavingsOptimAdj(finalSavOptimAdj);
        calc.calculate(); // final nestegg value, cash flow graph values

        // The formatter is shared, so this digit setting persists into later formatting until it
        // is reset below.
        nf.setMaximumFractionDigits(0);
        params.put("_absSavingsOptimAdj", nf.format((long)Math.abs(finalSavOptimAdj)));
        if (finalSavOptimAdj > 0)
          params.put("_savingsOptimizDirect", "increase");
        else if (finalSavOptimAdj < 0)
          params.put("_savingsOptimizDirect", "decrease");

        // Adjustment plus the restored entry gives the suggested contribution: 2300 + 5000 = 7300.
        params.put("_optimContToOtherRetSav", nf.format((long)(finalSavOptimAdj + calc.getContToOtherRetSav())));

        // A target that is always reached is shown as excess savings; one that is never reached
        // aborts with an application error.
        if (optimStatus == RetirementPlanCalculator.OPTIM_TARGET_ALWAYS_REACHED)
          params.put("_optimizAlwaysExcess", "1");
        else if (optimStatus == RetirementPlanCalculator.OPTIM_TARGET_NEVER_REACHED)
        {
          params.put("_appError", "Application Error. Optimization failure 1. If you see this message please notify the webmaster.");

          return;
        }
        else
        {
          params.put("_optimizSuccess", "1");
        }
      }

      // Calculations needed for graphs
      nf.setMinimumFractionDigits(2);
      nf.setMaximumFractionDigits(2);

      // Goal Completion/Optimized Growth Rate
      optimStatus = calc.optimize("growthRate");
      double targetGrowthRate = calc.getTargetGrowthRate();
      if (optimStatus == RetirementPlanCalculator.OPTIM_TARGET_ALWAYS_REACHED)
      {
        params.put("_targetGrowthRatePct", "0");
        calc.setGrowthRate(0.0);
        calc.calculate();
      }
      else if (optimStatus == RetirementPlanCalculator.OPTIM_TARGET_NEVER_REACHED)
      {
        params.put("_appError", "Application Error. Optimization failure 2. If you see this message please notify the webmaster.");
        return;
      }
      else // success
      {
        params.put("_targetGrowthRatePct", nf.format(100*targetGrowthRate));
      }

      // Probability of Success
      forecaster.forecast("above_equal", 100*targetGrowthRate);
      double probabOfSuccess = 100*forecaster.getProbabOfSuccess();

      // keep the rounded probability from coinciding with one of the shown percentiles
      long roundPOS = Math.round(probabOfSuccess);
      // Example: 49.7 rounds to 50, a shown percentile, and since 50 > 49.7 it becomes 49; 50.3
      // rounds to 50 and becomes 51.
      for (int i=0; i<percentiles.length; i++)
        if (percentiles[i] == roundPOS && roundPOS < probabOfSuccess)
          roundPOS = roundPOS + 1;
        else if (percentiles[i] == roundPOS && roundPOS > probabOfSuccess)
          roundPOS = roundPOS - 1;

      // Between 1 and 99.5 the nudged integer is shown; outside that range two decimals keep small
      // or near-certain values visible, such as 0.42 or 99.87.
      if (probabOfSuccess >= 1 && probabOfSuccess < 99.5)
        params.put("_probabOfSuccess", String.valueOf(roundPOS));
      else
        params.put("_probabOfSuccess", nf.format(probabOfSuccess));

      // Optimized details show the yearly table at the goal-meeting growth rate, labelled with the
      // computed probability.
      if (optimize && showDetails)
      {
        showDetails(params, calc);
        params.put("_detailsGrowthRatePct", nf.format(100*targetGrowthRate));
        params.put("_detailsProbab", params.get("_probabOfSuccess"));

        return;
      }

      // continue if not showDetails
      String nestEggAtRetirGraphVals = "";
      String nestEggAtRetirGraphLabels = "";
      String nestEggAtRetirBarColors = "";
      String nestEggAtRetirXLabel = "";

      if (optimize && !showDetails)
      {
        // Cash Flow Graph
        YearInfo[] yearData = calc.getYear();
        // Series 1 holds the adjusted year-end balances; series 0, the unadjusted run, was added
        // during optimization.
        cashFlowGraphParams += makeSampleValuesParamTag(yearData, 1, "nestEggYE");

        String sampleLabels = "";
        // Labels only calendar years divisible by 5, leaving blanks elsewhere: 2024, 2025, 2026
        // give ", ,2025, ", and the leading comma is then dropped.
        for (int i=0; i<yearData.length; i++)
          if (yearData[i].calendYear % 5 == 0)
            sampleLabels += ","+yearData[i].calendYear;
          else
            sampleLabels += ", ";
        sampleLabels = sampleLabels.substring(1);
        cashFlowGraphParams += "<param name=sampleCount value=\""+yearData.length+"\">\n";
        cashFlowGraphParams += "<param name=sampleLabels value=\""+sampleLabels+"\">\n";
        params.put("_cashFlowGraphParams", cashFlowGraphParams);

        // Nest Egg at Retir Graph for stepwise savings adjustments
        Vector annTaxSavContribAdjstmts = new Vector();
        Vector nestEggs = new Vector();
        // Fills two parallel vectors of savings steps and resulting nest eggs; the last step's bar
        // is drawn red, the others blue.
        calc.doSavingsOptimSteps(annTaxSavContribAdjstmts, nestEggs);

        for (int i=0; i<annTaxSavContribAdjstmts.size(); i++)
        {
          nestEggAtRetirGraphVals += "," + nestEggs.get(i);
          nestEggAtRetirGraphLabels += "," + annTaxSavContribAdjstmts.get(i);
          if (i == annTaxSavContribAdjstmts.size()-1)
            nestEggAtRetirBarColors += ",red";
          else
            nestEggAtRetirBarColors += ",blue";
        }
        // The axis label follows the sign of the adjustment set on calc before the final run.
        if (calc.getSavingsOptimAdj() >= 0)
          nestEggAtRetirXLabel = "Increase savings by ($)";
        else
          nestEggAtRetirXLabel = "Decrease savings by ($)";
      }

      // Both operands are plain booleans, so & gives the same result as && here.
      if (!optimize & !showDetails)
      {
        // Percentiles Graph Amounts at Percentiles
        boolean barInserted = false;
        double xPctileGrowthRate = 0;
        double xPctileAmtAtRetir = 0;
        // Recalculates the plan at the growth rate of each percentile in turn, publishing the nest
        // egg and either the end balance or a deficit age under keys such as _10PctileAmtAtRetir.
        for (int i=0; i<percentiles.length; i++)
        {
          int xPctile = percentiles[i];

          xPctileGrowthRate = .01*forecaster.getXPercentilePoint(xPctile);
          calc.setGrowthRate(xPctileGrowthRate);
          calc.calculate();

          // Resets the shared formatter to whole numbers; the probability was already formatted
          // with two decimals above.
          nf.setMinimumFractionDigits(0);
          nf.setMaximumFractionDigits(0);

          // Nest Egg at Retir
          xPctileAmtAtRetir = calc.getNestEggAtRetir();
          params.put("_"+xPctile+"PctileAmtAtRetir", nf.format((long)xPctileAmtAtRetir));
          double xPctileAmtAtRetirInflDoll = xPctileAmtAtRetir * Math.pow(1+inflation, calc.getYearsUntilRetire());
          params.put("_"+xPctile+"PctileAmtAtRetirInflDoll", nf.format((long)xPctileAmtAtRetirInflDoll));

          // Projected balance at end of plan, or the age at which a deficit occurs
          double xPctileAmt = calc.getProjBalance();

          if (xPctileAmt >= 0)
          {
            params.put("_"+xPctile+"PctileAmt", nf.format((long)xPctileAmt));
            // End balances are inflated over getTotalYears() - 1 years, while nest eggs use the
            // years until retirement.
            double xPctileAmtInflDoll = xPctileAmt * Math.pow(1+inflation, calc.getTotalYears()-1);
            params.put("_"+xPctile+"PctileAmtInflDoll", nf.format((long)xPctileAmtInflDoll));
          }
          else
          {
            int deficitAge;
            if ((deficitAge = calc.getDeficitAge()) != Retiree.NO_DEFICIT_AGE)
              params.put("_"+xPctile+"PctileDeficitAge", String.valueOf(deficitAge));
            else if ((deficitAge = calc.getSpouseDeficitAge()) != Retiree.NO_DEFICIT_AGE)
              params.put("_"+xPctile+"PctileDeficitAgeSpouse", String.valueOf(deficitAge));
          }

          // The user's bar goes just before the first percentile bar whose nest egg is below the
          // target; with bars of 300k, 600k and 900k and a 200k target it is never inserted in the
          // loop and is appended last.
          if (!barInserted && targetAmtAtRetir > xPctileAmtAtRetir)
          {
            nestEggAtRetirGraphVals += "," + (long)targetAmtAtRetir;
            nestEggAtRetirGraphLabels += "," + params.get("_probabOfSuccess")+"% chance";
            nestEggAtRetirBarColors += ","+graphBarColors.get("your chance");
            barInserted = true;
          }

          nestEggAtRetirGraphVals += "," + (long)xPctileAmtAtRetir;
          nestEggAtRetirGraphLabels += "," + xPctile+"% chance";
          nestEggAtRetirBarColors += ","+graphBarColors.get(xPctile+"% chance");
        }

        if (!barInserted)
        {
          nestEggAtRetirGraphVals += "," + (long)targetAmtAtRetir;
          nestEggAtRetirGraphLabels += "," + params.get("_probabOfSuccess")+"% chance";
          nestEggAtRetirBarColors += ","+graphBarColors.get("your chance");
        }
      }

      if (!showDetails)
      {
        // Every piece was appended with a leading comma, so the first character is dropped to give
        // a plain comma-separated list.
        nestEggAtRetirGraphVals = nestEggAtRetirGraphVals.substring(1);
        nestEggAtRetirGraphLabels = nestEggAtRetirGraphLabels.substring(1);
        nestEggAtRetirBarColors = nestEggAtRetirBarColors.substring(1);

        String nestEggBarGraphParams = "<param name=sampleValues value=\""+nestEggAtRetirGraphVals+"\">\n";
        nestEggBarGraphParams += "<param name=sampleLabels value=\""+nestEggAtRetirGraphLabels+"\">\n";
        nestEggBarGraphParams += "<param name=sampleColors value=\""+nestEggAtRetirBarColors+"\">\n";

        // Only the optimized view sets an axis label, so the summary graph gets no sampleAxisLabel
        // tag.
        if (nestEggAtRetirXLabel != null && !nestEggAtRetirXLabel.equals(""))
          nestEggBarGraphParams += "<param name=sampleAxisLabel value=\""+nestEggAtRetirXLabel+"\">\n";

        params.put("_nestEggBarGraphParams", nestEggBarGraphParams);
      }
    }
    catch (CalculatorException e)
    {
      errorStrBuf.append("<p>"+e.getMessage());
    }
  }

  /**
   * Joins the year-end nest eggs, truncated to whole dollars, into one sampleValues_N tag;
   * nestEggYE is the only field that produces values.
   */
  private String makeSampleValuesParamTag(YearInfo[] yearData, int seriesNum, String field)
  {
    String values = "";

    if (field.equals("nestEggYE"))
    {
      for (int i=0; i<yearData.length; i++)
        values += ","+(long)yearData[i].nestEggYE;
    }

    values = values.substring(1);

    return "<param name=sampleValues_"+seriesNum+" value=\""+values+"\">\n";
  }

  /**
   * Converts each year's results into a Hashtable and publishes them in order as a Vector under
   * _yearlyResults for the detail table.
   */
  private void showDetails(Hashtable params, RetirementPlanCalculator calc)
  {
    Vector yearlyResults = new Vector();
    Hashtable[] hh = calc.annualDataToHashes();
    for (int i=0; i<hh.length; i++)
      yearlyResults.addElement(hh[i]);
    params.put("_yearlyResults", yearlyResults);
  }

}
