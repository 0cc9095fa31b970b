/*
 * Runs the retirement calculator as a form workflow in which GET and POST both go to doAction.
 * Until a "step" parameter arrives, doAction shows the blank input template. After that it parses
 * the form fields into two Retiree objects plus rates, flags and an optimization mode. Missing
 * required ages, numbers that fail to parse and CalculatorException messages are gathered into one
 * HTML error string and shown in the output template instead of results. Valid input goes to a
 * RetirementCalculator, which may optimize savings or income need, and its figures become an HTML
 * results string. finish merges both strings into a template read from a path or URL.
 */
package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.calculators.CalcUtils;
import com.lorlatro.money.calculators.CalculatorException;
import com.lorlatro.money.calculators.Retiree;
import com.lorlatro.money.calculators.RetirementCalculator;
import com.lorlatro.money.util.HtmlTemplateParser;
import com.lorlatro.money.util.IOUtils;
import com.lorlatro.servlet.money.util.Config;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
	Servlet for the retirement calculator.
  @see com.lorlatro.money.calculators.RetirementCalculator
*/
public class Retirement extends HttpServlet
{
  /**
   * Settings returned by Config.getPropertiesFromConfig(); only the fileroot and appname keys are
   * read, and only in init.
   */
  private Hashtable props;
  /**
   * fileRoot followed by appName is the default template directory; with fileroot "/web/" and no
   * appname it is "/web/retirement/".
   */
  private String fileRoot;
  private String appName;
  private NumberFormat nf;

  /**
   * Reads the template location once. Any exception while loading the config leaves both parts at
   * their defaults ("" and "retirement/"), so the servlet still starts. The default template names
   * are assigned after the try, so they are set on every path.
   */
  public void init(ServletConfig config) throws ServletException
  {
    try
    {
      props = Config.getPropertiesFromConfig();
      
      if((fileRoot = (String) props.get("fileroot")) == null)
        fileRoot = "";

      if((appName = (String) props.get("appname")) == null)
        appName = "retirement/";
    }
    catch(Exception e)
    {
      fileRoot = "";
      appName = "retirement/";
    }
    
    defInTempl = "retirementform.html";
    defOutTempl = "retirementresult.html";
  }

  /**
   * GET and POST take the same path, so the form may submit either way.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException
  {
    doAction(req, res);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    doAction(req, res);
  }

  /**
    This method does all the work
  */
  public void doAction(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    ServletOutputStream out = response.getOutputStream();
    response.setContentType("text/html");

    // Substitution values for the template. "error" and "results" start empty so their
    // placeholders come out blank when unused. A request parameter of the same name, copied below,
    // replaces them.
    Properties query = new Properties();
    query.put("error", "");
    query.put("results", "");

    // transfer everything to the properties obj to use for substitution
    Enumeration names = request.getParameterNames();
    while(names.hasMoreElements())
    {
      String name = (String)names.nextElement();

      // Null is stored as an empty string because a Properties table rejects null values.
      if(request.getParameter(name) == null)
        query.put(name, "");
      else
        query.put(name, request.getParameter(name));
    }
    
    // was the form actually filled out yet?
    boolean calculated = (request.getParameter("step") == null)? (false):(true);

    // The request may name its own template directory and file names; each one it leaves out falls
    // back to the servlet default.
    String templPath;
    if((templPath = request.getParameter("templPath")) == null)
      templPath = fileRoot + appName;
      
    String inputTemplName;
    if((inputTemplName = request.getParameter("inputTemplName")) == null)
      inputTemplName = defInTempl;

    String outputTemplName;
    if((outputTemplName = request.getParameter("outputTemplName")) == null)
      outputTemplName = defOutTempl;
    // When Config.inFolder returns false for this directory and these names, all three are reset
    // together. A supplied directory is therefore never left paired with a default name after a
    // failed check.
    if(!Config.inFolder(fileRoot + appName, templPath + inputTemplName, templPath + outputTemplName))
    {
      templPath = fileRoot + appName; inputTemplName = defInTempl; outputTemplName = defOutTempl;
    }

    // first, determine which html template to use
    String template = templPath + inputTemplName; // assume on first pass
    // A request without a "step" parameter, whatever its value, counts as a first visit. The input
    // template is printed without substitution (finish skips the parser for a null query) and no
    // field is parsed.
    if(!calculated)
    {
      finish(response.getOutputStream(), null, template);
      return;
    }

    // this time, it's the output template
    template = templPath + outputTemplName;

    // Read in form values and check for validity
    int age = 0;          // My Age
    int spAge = 0;        // spouse's age
    int retirAge = 0;     // My retirement age
    int spRetirAge = 0;   // Spouse's retirement age

    // person's other sources of retirement income and death age
    int otherRetIncAge = 0;
    int spOtherRetIncAge = 0;
    int deathAge = 0;
    int spDeathAge = 0;

    // Retiree object -- I need to use null as a flag
    Retiree person = null;
    // person is created only when all three required ages parse, so the setMarried calls below
    // check OK first.
    Retiree spouse = null;
    
    // income need as dollars -- always in today's dollars
    double initIncomeNeed = 0;
    
    // income need as a percentage of income
    double initIncomeNeedPercent = 0;

    // desired goal to leave to heirs -- always in today's dollars
    double goal = 0D;

    double inflation = 0D;
    double intRate = 0D;
    double pensionAdjFactor = 0D;
    double otherRetIncAdjFactor = 0D;

    boolean sameRetirYear = false;
    boolean raiseEqualsInfl = false;
    boolean estimateSocSec = false;
    boolean estimatePension = false;
    boolean dontAdjPension = false;
    boolean dontAdjOtherRetInc = false;
    boolean todaysDollars = false;
    boolean showDetails = false;
    
    // none, savings, or income
    int optimMode = 0;
    
    // Values of the OptimizationMode field. 0 only reports. 1 and 2 optimize savings or income
    // need only when the projected balance is not above the goal. 3 and 4 optimize even when it
    // is. Every adjusting mode is still dropped when the first projection is already within
    // ACCEPTABLE_DEVIATION of the goal.
    final int DONT_ADJUST = 0;
    final int ADJ_SAV_IF_SHORT = 1;
    final int ADJ_INC_IF_SHORT = 2;
    final int ADJ_SAV = 3;
    final int ADJ_INC = 4;

    // that an amount is acceptable to be off in goal analysis
    final int ACCEPTABLE_DEVIATION = 50;

    // errStr is reassigned before most fields are parsed so that the NumberFormatException handler
    // can name the entry being read. errorsBuff gathers one message per problem, and errComment is
    // appended once after them.
    boolean OK = true;                   // no errors, yet
    String errStr = "";                  // string describing current parameter
    String errComment = "<p><font color=red><strong>Please <a href=\"javascript:history.back();\">go back</a> and complete your entries.</strong></font>";
    StringBuffer errorsBuff = new StringBuffer();

    // One try covers all input parsing, so the first unparseable number ends parsing of the
    // remaining fields.
    try
    {
      // get rate invariants
      String param;
      // Rates arrive as percentages and are divided by 100, so inflationrate "3" becomes 0.03.
      // Every numeric field goes through CalcUtils.formatNumericString before parsing.
      if((param = request.getParameter("inflationrate")) != null)
        inflation = new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D;
      
      if((param = request.getParameter("returnrate")) != null)
        intRate = new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D;

      // The percentage need stays as entered (80, not 0.80), unlike the rates above.
      if((param = request.getParameter("IncomeDesiredAtRetirementPct")) != null)
        initIncomeNeedPercent = new Double(CalcUtils.formatNumericString(param)).doubleValue();
      
      errStr = "the dollar amount you want in retirement";
      // A blank dollar need becomes 0. The calculator receives both the dollar and the percentage
      // need, and the result text later picks its wording by whether the dollar need is above 0.
      if(((param = request.getParameter("IncomeDesiredAtRetirementSubmitted")) != null) && request.getParameter("IncomeDesiredAtRetirementSubmitted").equals("") == false)
        initIncomeNeed = new Double(CalcUtils.formatNumericString(param)).doubleValue();
      else
        initIncomeNeed = 0;

      raiseEqualsInfl = (request.getParameter("IncomeRaiseCalcCheck") != null);
      estimateSocSec = (request.getParameter("SocialSecurityCheck") != null);
      estimatePension = (request.getParameter("PensionIncomeCheck") != null);
      
      // With the box checked the pension factor is 1.0; otherwise it is 1 + inflation, so 3%
      // inflation gives 1.03.
      dontAdjPension = (request.getParameter("PensionAdjustedCheck") != null);
      if(dontAdjPension)
        pensionAdjFactor = 1D;
      else
        pensionAdjFactor = 1D + inflation;
        
      // Same rule as the pension factor, applied to other retirement income.
      dontAdjOtherRetInc = (request.getParameter("OtherAdjustedCheck") != null);
      if(dontAdjOtherRetInc)
        otherRetIncAdjFactor = 1D;
      else
        otherRetIncAdjFactor = 1D + inflation;
        
      errStr = "the amount you want to leave to your heirs";
      // A blank or absent goal becomes 0.
      if((param = request.getParameter("goal")) != null && request.getParameter("goal").equals("") == false)
        goal = new Double(CalcUtils.formatNumericString(param)).doubleValue();
      else
        goal = 0;
      
      // The literal is the receiver, so an absent checkbox (null) simply leaves the flag false.
      if("details".equals(request.getParameter("DetailCheck")))
        showDetails = true;

      if("todaysDoll".equals(request.getParameter("InflationCheck")))
        todaysDollars = true;

      // An absent OptimizationMode keeps 0 (DONT_ADJUST).
      if((param = request.getParameter("OptimizationMode")) != null)
        optimMode = new Integer(CalcUtils.formatNumericString(param)).intValue();

      // get data values from html form for the person we're analyzing
      // your ages
      errStr = "your current age";
      // A missing required age adds a message and clears OK, but parsing goes on so that every
      // missing age is reported in one page.
      if(((param = request.getParameter("AgeCurrent")) != null) && request.getParameter("AgeCurrent").equals("") == false)
        age = new Integer(CalcUtils.formatNumericString(param)).intValue();
      else
      { errorsBuff.append("<p><font color=red>ERROR: You didn't specify " + errStr + ".</font>");
        OK = false;
      }

      errStr = "the age when you will retire";
      if(((param = request.getParameter("AgeRetire")) != null) && request.getParameter("AgeRetire").equals("") == false)
        retirAge = new Integer(CalcUtils.formatNumericString(param)).intValue();
      else
      { errorsBuff.append("<p><font color=red>ERROR: You didn't specify " + errStr + ".</font>");
        OK = false;
      }
      
      // allow blank OtherRetirementIncomeAge, default to retirAge
      errStr = "the age when payments of your other retirement income will commence";
      // A blank other-income age copies the retirement age only when that age is positive;
      // otherwise it stays 0.
      if(((param = request.getParameter("OtherRetirementIncomeAge")) != null) && request.getParameter("OtherRetirementIncomeAge").equals("") == false)
        otherRetIncAge = new Integer(CalcUtils.formatNumericString(param)).intValue();
      else
        if (retirAge > 0)
          otherRetIncAge = retirAge;

      errStr = "the age you expect to live to";
      if(((param = request.getParameter("AgeOfDeath")) != null) && request.getParameter("AgeOfDeath").equals("") == false)
        deathAge = new Integer(CalcUtils.formatNumericString(param)).intValue();
      else
      { errorsBuff.append("<p><font color=red>ERROR: You didn't specify " + errStr + ".</font>");
        OK = false;
      }

      // The final constructor argument is false for the person and true for the spouse (see the
      // spouse construction below).
      if (OK) person = new Retiree(age, retirAge, otherRetIncAge, deathAge, false);

      // The spouse age is trimmed before the blank test, so a whitespace-only entry is treated as
      // no spouse.
      if(((param = request.getParameter("AgeCurrentSpouse")) != null) && request.getParameter("AgeCurrentSpouse").trim().equals("") == false)
      {
        if (OK) person.setMarried(true);
        errStr = "your spouse's current age";
        spAge = new Integer(CalcUtils.formatNumericString(param)).intValue();
        
        sameRetirYear = (request.getParameter("RetireSpouseSameYearCheck") != null);
        // With the same-year box, the spouse retires after the same number of years: a person aged
        // 40 retiring at 65 and a spouse aged 38 give 38 + 25 = 63.
        if(sameRetirYear)
          spRetirAge = spAge + (retirAge - age);
        else
        {
          errStr = "the age when your spouse will retire";
          if(((param = request.getParameter("AgeRetireSpouse")) != null) && request.getParameter("AgeRetireSpouse").equals("") == false)
            spRetirAge = new Integer(CalcUtils.formatNumericString(param)).intValue();
          else
          { errorsBuff.append("<p><font color=red>ERROR: You didn't specify " + errStr + ".</font>");
            OK = false;
          }
        }
      
        // allow blank OtherRetirementIncomeAgeSpouse, default to otherRetIncAge
        errStr = "the age when payments of your spouse's other retirement income will commence";
        // A blank spouse other-income age copies the person's value, which may itself be the
        // retirement-age default.
        if(((param = request.getParameter("OtherRetirementIncomeAgeSpouse")) != null) && request.getParameter("OtherRetirementIncomeAgeSpouse").equals("") == false)
          spOtherRetIncAge = new Integer(CalcUtils.formatNumericString(param)).intValue();
        else
          spOtherRetIncAge = otherRetIncAge;

        errStr = "the age you expect your spouse to live to";
        if(((param = request.getParameter("AgeOfDeathSpouse")) != null) && request.getParameter("AgeOfDeathSpouse").equals("") == false)
          spDeathAge = new Integer(CalcUtils.formatNumericString(param)).intValue();
        else
        { errorsBuff.append("<p><font color=red>ERROR: You didn't specify " + errStr + ".</font>");
          OK = false;
        }
        
        if (OK) spouse = new Retiree(spAge, spRetirAge, spOtherRetIncAge, spDeathAge, true);
      
      } else
      {
        // create empty spouse
        spouse = new Retiree(0, 0, 0, 0, true);
        if (OK) person.setMarried(false);
      }

      // if something wasn't specified rollout now with error message
      if(!OK)
      {
        query.put("error", errorsBuff.toString() + errComment);
        finish(response.getOutputStream(), query, template);
        return;
      }
      
      // your salary
      errStr = "your current annual income";
      // From here person is non-null. Blank or absent money fields are stored as 0.
      if(((param = request.getParameter("IncomeCurrent")) != null) && request.getParameter("IncomeCurrent").equals("") == false)
        person.setSalary(new Double(CalcUtils.formatNumericString(param)).doubleValue());
      else
        person.setSalary(0D);
      
      // The checkbox makes the raise equal to the inflation rate. Otherwise IncomeRaisePct is
      // divided by 100 (4 becomes 0.04), and an absent field leaves the raise untouched.
      if(raiseEqualsInfl)
        person.setRaise(inflation);
      else
        if((param = request.getParameter("IncomeRaisePct")) != null)
          person.setRaise(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);

      // your SS
      errStr = "your expected annual Social Security benefit";
      // With the estimate box checked, the benefit comes from estimateSSBenefit, given inflation
      // narrowed to float; any entered benefit is ignored.
      if(estimateSocSec)
        person.estimateSSBenefit((float)inflation);
      else
      {
        if(((param = request.getParameter("SocialSecurityBenefit")) != null) && request.getParameter("SocialSecurityBenefit").equals("") == false)
          person.setSocSec(new Double(CalcUtils.formatNumericString(param)).doubleValue());
        else
          person.setSocSec(0D);
      }
      
      if((param = request.getParameter("SocialSecuritySurvivorPct")) != null)
        person.setSocSecSurvivFactor(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);
      
      // your pension
      errStr = "your annual pension income";
      // The estimate path needs years of service. A missing value records an error, but
      // estimatePension still runs, and the error is reported at the second OK check.
      if(estimatePension)
      {
        errStr = "your years of service";
        if(((param = request.getParameter("PensionYearsOfService")) != null) && request.getParameter("PensionYearsOfService").equals("") == false)
          person.setYearsOfService(new Integer(CalcUtils.formatNumericString(param)).intValue());
        else
        { errorsBuff.append("<p><font color=red>ERROR: You didn't specify " + errStr + ".</font>");
          OK = false;
        }
        
        person.estimatePension((float)inflation);
      }
      else
      {
        if(((param = request.getParameter("PensionIncome")) != null) && request.getParameter("PensionIncome").equals("") == false)
          person.setPension(new Double(CalcUtils.formatNumericString(param)).doubleValue());
        else
          person.setPension(0D);
      }

      if((param = request.getParameter("PensionSurvivorPct")) != null)
        person.setPensionSurvivFactor(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);
    
      // your other retirement income
      errStr = "your other expected annual retirement income";
      if(((param = request.getParameter("OtherRetirementIncome")) != null) && request.getParameter("OtherRetirementIncome").equals("") == false)
        person.setOtherRetInc(new Double(CalcUtils.formatNumericString(param)).doubleValue());
      else
        person.setOtherRetInc(0D);
      
      if((param = request.getParameter("OtherSurviorPct")) != null)
        person.setOtherRetIncSurvivFactor(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);
      
      // your retirement savings
      errStr = "the current value of your 401(k) or 403(b) plan";
      if(((param = request.getParameter("sav2401")) != null) && request.getParameter("sav2401").equals("") == false)
        person.setInit401(new Double(CalcUtils.formatNumericString(param)).doubleValue());
      else
        person.setInit401(0D);
      
      // Contribution percentages are divided by 100, so 6 becomes 0.06. An absent field leaves the
      // Retiree's value unchanged.
      if((param = request.getParameter("p401kPercentage")) != null)
        person.setPortionSalTo401(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);
      
      if((param = request.getParameter("p401kCompanyPercentage")) != null)
        person.setPortionSalTo401Empl(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);
      
      errStr = "the current total value of any IRAs, SEPs and Keoghs";
      if(((param = request.getParameter("sav1IRA")) != null) && request.getParameter("sav1IRA").equals("") == false)
        person.setInitIRA(new Double(CalcUtils.formatNumericString(param)).doubleValue());
      else
        person.setInitIRA(0D);
      
      errStr = "the amount you contribute yearly to IRAs, SEPs and Keoghs";
      if(((param = request.getParameter("sav1IRAannual")) != null) && request.getParameter("sav1IRAannual").equals("") == false)
        person.setContToIRA(new Double(CalcUtils.formatNumericString(param)).doubleValue());
      else
        person.setContToIRA(0D);
      
      errStr = "the current total value of all other retirement savings";
      if(((param = request.getParameter("sav3Oth")) != null) && request.getParameter("sav3Oth").equals("") == false)
        person.setInitOtherRetSav(new Double(CalcUtils.formatNumericString(param)).doubleValue());
      else
        person.setInitOtherRetSav(0D);
      
      errStr = "the amount you contribute yearly to all other retirement savings plans";
      if(((param = request.getParameter("sav3Othannual")) != null) && request.getParameter("sav3Othannual").equals("") == false)
        person.setContToOtherRetSav(new Double(CalcUtils.formatNumericString(param)).doubleValue());
      else
        person.setContToOtherRetSav(0D);

        // The spouse fields are read whether or not there is a spouse. For a single user they fill
        // the all-zero Retiree, and any values submitted are used as given.
        errStr = "your spouse's current annual income";
        if(((param = request.getParameter("IncomeCurrentSpouse")) != null) && request.getParameter("IncomeCurrentSpouse").equals("") == false)
          spouse.setSalary(new Double(CalcUtils.formatNumericString(param)).doubleValue());
        else
          spouse.setSalary(0D);
        
        if(raiseEqualsInfl)
          spouse.setRaise(inflation);
        else
          if((param = request.getParameter("IncomeRaisePctSpouse")) != null)
            spouse.setRaise(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);

        errStr = "your spouse's expected annual Social Security benefit";
        if(estimateSocSec)
          spouse.estimateSSBenefit((float)inflation);
        else
        {
          if(((param = request.getParameter("SocialSecurityBenefitSpouse")) != null) && request.getParameter("SocialSecurityBenefitSpouse").equals("") == false)
            spouse.setSocSec(new Double(CalcUtils.formatNumericString(param)).doubleValue());
          else
            spouse.setSocSec(0D);
        }
        
        // The spouse reuses the person's survivor-percentage fields (SocialSecuritySurvivorPct,
        // and below PensionSurvivorPct and OtherSurviorPct), so both get the same factors.
        if((param = request.getParameter("SocialSecuritySurvivorPct")) != null)
          spouse.setSocSecSurvivFactor(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);

        // spouse's pension
        errStr = "your spouse's annual pension income";
        if(estimatePension)
        {
          errStr = "your spouse's years of service";
          if(((param = request.getParameter("PensionYearsOfServiceSpouse")) != null) && request.getParameter("PensionYearsOfServiceSpouse").equals("") == false)
            spouse.setYearsOfService(new Integer(CalcUtils.formatNumericString(param)).intValue());
          else
          { if(person.isMarried())
            {
              errorsBuff.append("<p><font color=red>ERROR: You didn't specify " + errStr + ".</font>");
              OK = false;
            }
            else
              spouse.setYearsOfService(0);
          }
          
          spouse.estimatePension((float)inflation);
        }
        else
        {
          if(((param = request.getParameter("PensionIncomeSpouse")) != null) && request.getParameter("PensionIncomeSpouse").equals("") == false)
            spouse.setPension(new Double(CalcUtils.formatNumericString(param)).doubleValue());
          else
            spouse.setPension(0D);
        }
        
        if((param = request.getParameter("PensionSurvivorPct")) != null)
          spouse.setPensionSurvivFactor(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);

        // spouse's other retirement income
        errStr = "your spouse's other expected annual retirement income";
        if(((param = request.getParameter("OtherRetirementIncomeSpouse")) != null) && request.getParameter("OtherRetirementIncomeSpouse").equals("") == false)
          spouse.setOtherRetInc(new Double(CalcUtils.formatNumericString(param)).doubleValue());
        else
          spouse.setOtherRetInc(0D);
        
        if((param = request.getParameter("OtherSurviorPct")) != null)
          spouse.setOtherRetIncSurvivFactor(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);
      
        // spouse's retirement savings
        errStr = "the current value on your spouse's 401(k) or 403(b) plan";
        if(((param = request.getParameter("sav2401spouse")) != null) && request.getParameter("sav2401spouse").equals("") == false)
          spouse.setInit401(new Double(CalcUtils.formatNumericString(param)).doubleValue());
        else
          spouse.setInit401(0D);
      
        if((param = request.getParameter("p401kSpousePercentage")) != null)
          spouse.setPortionSalTo401(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);
      
        if((param = request.getParameter("p401kSpouseCompanyPercentage")) != null)
          spouse.setPortionSalTo401Empl(new Double(CalcUtils.formatNumericString(param)).doubleValue() / 100D);

        // spouse's IRA & other retirement savings are not read from the form
    
    } /* end of try */
    catch(NumberFormatException e)
    {
      // errStr still holds the label of the field whose parse failed; for a failure before the
      // first assignment, such as in the rates, it is still empty.
      errorsBuff.append("<p><font color=red>ERROR: You didn't specify " + errStr + ".</font>");
      OK = false;
    }
    catch(CalculatorException e)
    {
      // A CalculatorException from a Retiree setter or estimate is shown with its own message.
      errorsBuff.append("<font color=red>ERROR: " + e.getMessage() + "</font>");
      OK = false;
    }
    
    // Second error exit. It catches problems found after the first check: missing years of
    // service, parse failures and calculator exceptions. The output template is shown with only
    // the error filled in.
    if(!OK)
    {
      query.put("error", errorsBuff.toString() + errComment);
      finish(response.getOutputStream(), query, template);
      return;
    }

    // *finally*, perform the calc and send results
    RetirementCalculator calc;

    try
    {
      // Both Retiree objects are always passed, the spouse possibly all zero. The code reads every
      // result only after calculate() has run.
      calc = new RetirementCalculator(person, spouse, inflation, todaysDollars, intRate, pensionAdjFactor, otherRetIncAdjFactor, initIncomeNeed, initIncomeNeedPercent, goal);
      calc.calculate();
	
      StringBuffer resultsBuff = new StringBuffer();
      // Formats with the default locale's grouping, so 100000 prints as "100,000" in a US locale.
      NumberFormat nf = NumberFormat.getInstance();

      // determine what results to print
      resultsBuff.append("<p><FONT SIZE=\"+2\">The results:</FONT><BR>");

      // Positive when the projected balance is below the goal: a goal of 100000 and a balance of
      // 99970 give 30. It is recomputed after each optimize call.
      long deviationFromGoal = calc.getGoal() - calc.getProjBalance();

      if(optimMode == DONT_ADJUST)
      {
        // Negating the balance means any balance above -50 reads as enough money; -40 passes,
        // while -1000 falls through to the deficit-age checks. If neither Retiree reports a
        // deficit age, no sentence is added.
        if(calc.getProjBalance() * -1L < ACCEPTABLE_DEVIATION)
          resultsBuff.append("<BR>Based on the information you supplied, you will have enough money to live out your retirement with the income you desire.");
        else if(calc.getDeficitAge() != Retiree.NO_DEFICIT_AGE)
          resultsBuff.append("<BR>Based on the information you supplied, you will run out of money at age <B>" + calc.getDeficitAge() + "</B> in <B>" + calc.getDeficitYear() + "</B>.");
        else if(calc.getSpouseDeficitAge() != Retiree.NO_DEFICIT_AGE)
          resultsBuff.append("<BR>Based on the information you supplied, your spouse will run out of money at age <B>" + calc.getSpouseDeficitAge() + "</B> in <B>" + calc.getDeficitYear() + "</B>.");
      }
      
      // In an adjusting mode, a first projection within tolerance of the goal is reported as met.
      // The mode is then reset to DONT_ADJUST so that no optimization or follow-up sentence is
      // produced.
      if(optimMode != DONT_ADJUST && Math.abs(deviationFromGoal) < ACCEPTABLE_DEVIATION)
      {
        // if calc is off by a small amount, give just the good news
        optimMode = DONT_ADJUST;
        resultsBuff.append("<BR>Based on the information you supplied, you'll be able to achieve your goal of leaving " + nf.format((long)goal) + " (in today's dollars) to your heirs.");
      }
      
      // In the short-only modes, a projection above the goal skips optimization; resetting the
      // mode also suppresses the follow-up report.
      if((optimMode == ADJ_SAV_IF_SHORT || optimMode == ADJ_INC_IF_SHORT) && calc.getProjBalance() > calc.getGoal())
      {
        // if not short change in output mode
        resultsBuff.append("<BR>Based on the information you supplied, you will have enough money to live out your retirement with the income you desire.");
        resultsBuff.append("<p>You will exceed your goal of leaving $" + nf.format((long)goal) + " (in today's dollars) to your heirs.");
        optimMode = DONT_ADJUST;
      }
      
      // Check for a goal if the mode is an adjusting one
      // in order to suggest a change.
      
      String outstr1 = "<BR>You'll be able to achieve your goal of leaving " + nf.format((long)goal) + " to your heirs if you change ";
      // outstr1 is the success prefix and outstr2 the failure prefix. outstr3 describes the change
      // made by the chosen optimization, and outstr4 is appended to it.
      String outstr2 = "<BR>Your goal of leaving " + nf.format((long)goal) + " to your heirs couldn't be met by altering ";
      String outstr3 = "";
      String outstr4 = " The above amount(s) is/are in today's dollars.";


// After optimize("savings") the deviation is recomputed, because the success or failure wording
// depends on the optimized balance. The yearly other-savings amount before and after is shown.
if(optimMode == ADJ_SAV_IF_SHORT || optimMode == ADJ_SAV)
{
        calc.optimize("savings");
        deviationFromGoal = calc.getGoal() - calc.getProjBalance();

        outstr3 = "the additional amount you save each year from $" + nf.format(calc.getAnnualOtherRetSav()) + " to $" + nf.format(calc.getOptimOtherRetSav()) + ".";

        outstr3 += outstr4;
        
        if (Math.abs(deviationFromGoal) < ACCEPTABLE_DEVIATION)
          resultsBuff.append(outstr1 + outstr3);
        else    
          resultsBuff.append(outstr2 + "the additional amount you save annually. " + " The results were obtained by changing " + outstr3);
} else
{
  // optimize("needs") adjusts the retirement income need, after which the deviation is again
  // recomputed against the goal.
  if(optimMode == ADJ_INC_IF_SHORT || optimMode == ADJ_INC)
  {
        calc.optimize("needs");
        deviationFromGoal = calc.getGoal() - calc.getProjBalance();

        // The wording follows how the need was entered: in dollars when above 0, otherwise as a
        // percentage. Both percentages are cut to int, so 79.6 shows as 79.
        if(initIncomeNeed > 0)
        {
          outstr3 = "the income that you need in retirement from $" + nf.format((long)(initIncomeNeed)) + " to $" + nf.format(calc.getOptimIncomeNeed()) + ".";
          
          outstr3 += outstr4;
    
          if (Math.abs(deviationFromGoal) < ACCEPTABLE_DEVIATION)
            resultsBuff.append(outstr1 + outstr3);
          else
            resultsBuff.append(outstr2 + "the income that you need in retirement. " + " The results were obtained by changing " + outstr3);
        } else
        {
          outstr3 = "the percentage of your income that you need in retirement from " + (int)initIncomeNeedPercent + "% to " + (int) calc.getRetirIncSalaryPct() + "%.";

          outstr3 += outstr4;
    
          if (Math.abs(deviationFromGoal) < ACCEPTABLE_DEVIATION)
            resultsBuff.append(outstr1 + outstr3);
          else    
            resultsBuff.append(outstr2 + "the percentage of your income that you need in retirement. " + " The results were obtained by changing " + outstr3);
        }
  }
}      

      // After an optimization, the shortfall and deficit checks from the DONT_ADJUST branch are
      // repeated on the optimized projection, with the same tolerance and order.
      if(optimMode != DONT_ADJUST)
      {
        if(calc.getProjBalance() * -1L < ACCEPTABLE_DEVIATION)
          resultsBuff.append("<p>Based on that change and the other information you supplied, you will have enough money to live out your retirement with the income you desire.");
        else if(calc.getDeficitAge() != Retiree.NO_DEFICIT_AGE)
          resultsBuff.append("<p>Based on that change and the other information you supplied, you will run out of money at age <B>" + calc.getDeficitAge() + "</B> in <B>" + calc.getDeficitYear() + "</B>.");
        else if(calc.getSpouseDeficitAge() != Retiree.NO_DEFICIT_AGE)
          resultsBuff.append("<p>Based on that change and the other information you supplied, your spouse will run out of money at age <B>" + calc.getSpouseDeficitAge() + "</B> in <B>" + calc.getDeficitYear() + "</B>.");
      }
        
      resultsBuff.append("<p><FONT SIZE=\"+2\">The specifics:</FONT>");
      if(todaysDollars)
        resultsBuff.append("<BR>(All amounts below are in todays dollars.)<p>");
      else
        resultsBuff.append("<BR>(All amounts below are in inflated dollars.)<p>");

      // The specifics are printed in every mode and reflect the calculator after any optimization.
      resultsBuff.append("You will retire in year <B>" + person.getRetirYear() + "</B> at the age of <B>" + person.getRetirAge() + "</B>.");
      if(person.isMarried())
        resultsBuff.append("<BR>Your spouse will retire in year <B>" + spouse.getRetirYear() + "</B> at the age of <B>" + spouse.getRetirAge() + "</B>.");
      resultsBuff.append("<BR>Your total retirement savings will reach a maximum value of <B>$" + nf.format(calc.getMaxSavings()) + "</B> in <B>" + calc.getMaxSavYear() + "</B>.");
      resultsBuff.append("<BR>Retirement income: <B>$" + nf.format((long)calc.getRetirIncome()));

      // Here the percentage is rounded, so 79.6 shows as 80, whereas the optimization text
      // truncates it.
      resultsBuff.append(" (" + (Math.round(calc.getRetirIncSalaryPct())) + "%</B> of salary at the time of retirement).");
      resultsBuff.append("<BR>Total value of your nestegg you will leave to your heirs in <B>" + calc.getFinalYear() + "</B>: <B>$" + nf.format(calc.getAmountLeftToHeirs()) + "</B>.");
      
      if(showDetails)
      {
        String beginRow = "<TR><TD><CENTER><FONT SIZE=\"1\"  FACE=\"Verdana,Helvetica,Arial\">";
        String contRow = "</FONT></CENTER></TD><TD><CENTER><FONT SIZE=\"1\"  FACE=\"Verdana,Helvetica,Arial\">";
        String endRow = "</FONT></CENTER></TD></TR>";
        String row = "";
        
        // The table is declared with 15 columns for a married person and 10 otherwise.
        if(person.isMarried())
          resultsBuff.append("<BR><BR><TABLE BORDER=1  CELLSPACING=0 CELLPADDING=1 COLS=15 WIDTH=\"600\" BGCOLOR=\"#FFFFFF\" >");
        else
          resultsBuff.append("<BR><BR><TABLE BORDER=1 CELLSPACING=0 CELLPADDING=1 COLS=10 WIDTH=\"600\" BGCOLOR=\"#FFFFFF\" >");
      
        String[] strs = calc.annualDataToStrings();

        // Each string holds pipe-separated cells and becomes one table row: "2030|65|1000" yields
        // three centered cells.
        for(int i = 0; i < strs.length; i++)
        {
          StringTokenizer st = new StringTokenizer(strs[i], "|");
          row = beginRow + st.nextToken();
          while(st.hasMoreTokens())
            row += (contRow + st.nextToken());
          
          row += endRow;
          resultsBuff.append(row);
        }
        
        resultsBuff.append("</TABLE><BR>");
      }

      // Results are stored only when the calculation and formatting complete.
      query.put("results", resultsBuff.toString());
      template = templPath + outputTemplName;
    }
    catch(CalculatorException e)
    {
      // On a calculator failure the output template is rendered with the error, and "results"
      // keeps its initial value.
      errorsBuff.append("<font color=red>ERROR: " + e.getMessage() + "</font>");
      query.put("error", errorsBuff.toString() + errComment);
    }
    
    // Shared exit for success and for calculator failure, always using the output template.
    finish(response.getOutputStream(), query, template);
  }

  /**
   * A null or empty query prints the template unchanged. Otherwise an HtmlTemplateParser is built
   * from the query and "<>", and the template is read as a URL when it starts with "http" in any
   * case, or else as a path. Any exception during this becomes an escaped error page, and an
   * InvocationTargetException shows both the wrapper and its target.
   */
  void finish(ServletOutputStream out, Properties query, String template) 
    throws IOException
  {
    try
    {
      // get the html template to fill in
      if(query == null || query.isEmpty())
      {
        out.print(IOUtils.getTemplate(template));
        return;
      }

      HtmlTemplateParser parser = new HtmlTemplateParser(query, "<>");
      if(template.toLowerCase().startsWith("http"))
        parser.walk(new URL(template));
      else
        parser.walk(template, true);
        
      out.print(parser.getOutput());
    }
    catch(InvocationTargetException ex)
    {
      // report the error in the page
      out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()) + "<br>"
               + "Exception: " + HtmlUtils.escapeHtml(ex.getTargetException().toString()));
      out.print(". If you see this message, please notify the webmaster.</BODY></HTML>");
    }
    catch(Exception ex)
    {
      // report any other exceptions as well...
      out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()) + ". If you see this message, please notify the webmaster.</BODY></HTML>");
    }
  }
  
  /**
   * Set in init; used when a request omits the template names or fails the folder check.
   */
  String defInTempl;
  String defOutTempl;
  
} /* End of the retirementservlet class */
