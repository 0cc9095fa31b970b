/*
 * Serves an HTML estate-tax calculator, with GET and POST both routed to doAction. init reads the
 * file root and app folder from Config, falls back to built-in values, and fixes the default form
 * and result template names. Each request copies its parameters into a Properties map. The map
 * then gets either blank inputs for a first visit or, when "calced" is present, the parsed amounts
 * worked into gross, adjusted and taxable estate and the tax after a credit. That map fills the
 * chosen template through HtmlTemplateParser, and the page is written to the response.
 */
package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.calculators.CalcUtils;
import com.lorlatro.money.util.HtmlTemplateParser;
import com.lorlatro.servlet.money.util.Config;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EstateTax extends HttpServlet {

  private Hashtable props;
  /**
   * Set once in init. fileRoot + appName is the template folder, so appName keeps its trailing
   * slash and template names can be appended directly.
   */
  private String fileRoot;
  private String appName;

  public void doAction(HttpServletRequest request,  HttpServletResponse response)
                          throws ServletException, IOException {

    ServletOutputStream out = response.getOutputStream();

    response.setContentType("text/html");

    String templPath;       //path to templates

    Properties query = new Properties();
    // Blank defaults let the template fill these slots when nothing is reported; the parameter
    // copy below runs afterwards, so a request parameter with either name replaces them.
    query.put("error", "");
    query.put("results", "");

    //set output fields to value of input fields
    Enumeration e = request.getParameterNames();
    while (e.hasMoreElements()) {
      String s = (String)e.nextElement();
      // Copying every parameter echoes the user's entries back into the page, so a form
      // redisplayed after an input error keeps what was typed.
      if (request.getParameter(s) == null) {
        query.put(s, "");
      } else {
        query.put(s, request.getParameter(s));
      }
    }

    boolean calculated = false;
    // Only the presence of "calced" matters, not its value; without it the request is treated as a
    // first view of the blank form.
    if (request.getParameter("calced") != null) {
      calculated = true;
    }

    if ((templPath = request.getParameter("templPath")) == null) {
      templPath = fileRoot + this.appName;
    }

    String inputTemplName;
    if ((inputTemplName = request.getParameter("inputTemplName")) == null) {
      inputTemplName = defInTempl;
    }

    String outputTemplName;
    if ((outputTemplName = request.getParameter("outputTemplName")) == null) {
      outputTemplName = defOutTempl;
    }
    // If Config.inFolder rejects the combination, the folder and both names revert together to the
    // defaults, never just one of them.
    if (!Config.inFolder(fileRoot + appName, templPath + inputTemplName, templPath + outputTemplName)) {
      templPath = fileRoot + appName; inputTemplName = defInTempl; outputTemplName = defOutTempl;
    }

    String template = templPath + inputTemplName;

    try {
      if (!calculated) {
        // Overwrites any echoed values for the fifteen input fields, so the first form shows empty
        // boxes.
        setDefaultQuery(query);

      } else {

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);

        //input amounts
        double cashAndInvest =
          processInputParam(request.getParameter("cashAndInvest"), "the amount you have in stocks, bonds, mutual funds, real estate and cash");
        double annuities =
          processInputParam(request.getParameter("annuities"), "the value of your annuities and life insurance policies");
        double retirBenefits =
          processInputParam(request.getParameter("retirBenefits"), "the lump-sum value of your retirement benefits");
        double persProperty =
          processInputParam(request.getParameter("persProperty"), "the value of your personal property");
        double inheritances =
          processInputParam(request.getParameter("inheritances"), "the value of inheritances you are likely to receive");
        double trusts =
          processInputParam(request.getParameter("trusts"), "your assets in revocable trusts");
        double business =
          processInputParam(request.getParameter("business"), "the value of your business interests");
        double shareOfJointProp =
          processInputParam(request.getParameter("shareOfJointProp"), "the value of your share of joint property");

        //calculation formula
        double totalGrossEstate = cashAndInvest + annuities + retirBenefits + persProperty + inheritances + trusts + business + shareOfJointProp;

        //input amounts
        double mortgage =
          processInputParam(request.getParameter("mortgage"), "mortgage balances");
        double otherLoans =
          processInputParam(request.getParameter("otherLoans"), "other loan and credit card balances");
        double taxesOwed =
          processInputParam(request.getParameter("taxesOwed"), "income and property taxes you owe");
        double estFunerSettlCost =
          processInputParam(request.getParameter("estFunerSettlCost"), "estimated funeral and estate settlement costs");

        //calculation formula
        if (estFunerSettlCost == 0) {
          // A zero or blank cost is replaced by ten percent of the gross estate, e.g. 1,000,000
          // gross gives 100,000.
          estFunerSettlCost = totalGrossEstate * .10;
        }
        double adjGrossEstate = totalGrossEstate - mortgage - otherLoans - taxesOwed - estFunerSettlCost;

        //input amounts
        double giftsAfter1976 =
          processInputParam(request.getParameter("giftsAfter1976"), "the value of total taxable gifts made after 1976");
        double toSpouse =
          processInputParam(request.getParameter("toSpouse"), "exempt bequests (to a surviving spouse)");
        double toCharity =
          processInputParam(request.getParameter("toCharity"), "exempt bequests (to a charity)");

        //calculation formula
        double totalTaxableEstate = adjGrossEstate + giftsAfter1976 - toSpouse - toCharity;
        // Deductions and bequests can exceed the estate; the clamp keeps the bracket lookup from
        // seeing a negative amount.
        if (totalTaxableEstate < 0) { totalTaxableEstate = 0; }

        double fedEstTaxBeforeCredit;
        // Each branch adds a base amount to a rate on the excess over the bracket floor, and each
        // base equals the previous branch's value at its top. For example, 2,000,000 gives 555800
        // + 500000 * .45 = 780800, the next base.
        if (totalTaxableEstate < 500001) {
          fedEstTaxBeforeCredit = 0;
        } else if (totalTaxableEstate < 750001) {
          fedEstTaxBeforeCredit = 155800 + (totalTaxableEstate - 500000) * .37;
        } else if (totalTaxableEstate < 1000001) {
          fedEstTaxBeforeCredit = 248300 + (totalTaxableEstate - 750000) * .39;
        } else if (totalTaxableEstate < 1250001) {
          fedEstTaxBeforeCredit = 345800 + (totalTaxableEstate - 1000000) * .41;
        } else if (totalTaxableEstate < 1500001) {
          fedEstTaxBeforeCredit = 448300 + (totalTaxableEstate - 1250000) * .43;
        } else if (totalTaxableEstate < 2000001) {
          fedEstTaxBeforeCredit = 555800 + (totalTaxableEstate - 1500000) * .45;
        } else if (totalTaxableEstate < 2500001) {
          fedEstTaxBeforeCredit = 780800 + (totalTaxableEstate - 2000000) * .49;
        } else if (totalTaxableEstate < 3000001) {
          fedEstTaxBeforeCredit = 1025800 + (totalTaxableEstate - 2500000) * .53;
        } else {
          fedEstTaxBeforeCredit = 1290800 + (totalTaxableEstate - 3000000) * .55;
        }

        double unifiedEstCredit;
        // The credit depends on the server clock's current year; any year not listed, earlier or
        // later, takes the same credit as the last listed case.
        int year = (new Date()).getYear() + 1900;
        switch (year) {
          case 1999:
            unifiedEstCredit = 211300;
            break;
            
          case 2000:
          case 2001:
            unifiedEstCredit = 220550;
            break;
            
          case 2002:
          case 2003:
            unifiedEstCredit = 229800;
            break;
            
          case 2004:
            unifiedEstCredit = 287300;
            break;

          case 2005:
            unifiedEstCredit = 326300;
            break;

          case 2006:
            unifiedEstCredit = 345800;
            break;
            
          default:
            unifiedEstCredit = 345800;
            break;
        }

        double estateTax = fedEstTaxBeforeCredit - unifiedEstCredit;
        // A credit larger than the tax yields zero, e.g. 800,000 taxable gives 248300 + 50000 *
        // .39 = 267800, below the 345800 default credit.
        if (estateTax < 0) { estateTax = 0; }

        //number formatting
        query.put("totalGrossEstate", nf.format(totalGrossEstate) );
        query.put("adjGrossEstate", nf.format(adjGrossEstate) );
        query.put("totalTaxableEstate", nf.format(totalTaxableEstate) );
        query.put("estateTax", nf.format(estateTax) );

        // The result template is chosen only after every step succeeds; an input error leaves the
        // form template in place so it is redrawn with the message.
        template = templPath + outputTemplName;
      }

    } catch (NumberFormatException nfe) {
      // processInputParam supplies the message naming the bad field; the form is then rendered
      // normally with it in the "error" slot.
      query.put("error", "<p><font color=red>ERROR: " + nfe.getMessage() + "</font><p>");

    } catch (Exception exc) {
      // Any other failure ends the request with a bare text message and no template.
      out.print("ERROR: " + exc.getMessage());
      return;
    }

    try {
      HtmlTemplateParser htp = new HtmlTemplateParser(query, "[]");
      // A template starting with "http" in any case is fetched as a URL; anything else is handed
      // over as a file path.
      if ( template.toLowerCase().startsWith("http") ) {
        htp.walk(new URL(template));
      } else {
        htp.walk(template, true);
      }
      out.print(htp.getOutput());

    } catch (InvocationTargetException ite) {
      // Both the wrapper and the exception it carries are printed, each HTML-escaped before it
      // goes into the page.
      out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ite.toString()) + "<br>" + "Exception: " + HtmlUtils.escapeHtml(ite.getTargetException().toString()));
      out.print(". If you see this message, please notify the webmaster.</BODY></HTML>");
    } catch (Exception ex) {
      out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()) + ". If you see this message, please notify the webmaster.</BODY></HTML>");
    }
  }

  //Servlet entry points
  public void doGet(HttpServletRequest req,
                HttpServletResponse res) throws ServletException, IOException {
    doAction(req, res);
  }

  public void doPost(HttpServletRequest req,
                HttpServletResponse res) throws ServletException, IOException {
    doAction(req, res);
  }

  /**
   * A missing key or any failure while loading the config falls back to an empty file root and
   * "estatetax/", so doAction always has non-null folder values.
   */
  public void init(ServletConfig config) throws ServletException {
    try {
      props = Config.getPropertiesFromConfig();

      fileRoot = (String)props.get("fileroot");
      if (fileRoot == null) {
        fileRoot = "";
      }

      appName = (String)props.get("appname");
      if (appName == null) {
        appName = "estatetax/";
      }
    } catch (Exception e) {
      //set defaults
      fileRoot = "";
      appName = "estatetax/";
    }

    defInTempl = "estatetaxform.html";
    defOutTempl = "estatetaxresult.html";
  }

  /**
   * Blank or null input counts as zero. Other text is passed through CalcUtils.formatNumericString
   * before parsing, and a parse failure is rethrown with errStr in a message the user can read.
   */
  public double processInputParam(String param, String errStr)
          throws NumberFormatException {
    double result;

    if ((param == null) || (param.trim().equals(""))) {
      result = 0;

    } else {
      try {
        result = new Double(CalcUtils.formatNumericString(param)).doubleValue();
      } catch (NumberFormatException nfe) {
        throw new NumberFormatException("Invalid entry for " + errStr + ". Please enter a number.");
      }
    }
    return result;
  }

  String defInTempl; //estatetaxform.html
  String defOutTempl; //estatetaxresult.html
  private NumberFormat nf = null;

  /**
   * Keys match the parameter names read in doAction, so the template's input slots resolve to
   * empty strings.
   */
  private void setDefaultQuery(Properties query) {
    query.put("cashAndInvest", "");
    query.put("annuities", "");
    query.put("retirBenefits", "");
    query.put("persProperty", "");
    query.put("inheritances", "");
    query.put("trusts", "");
    query.put("business", "");
    query.put("shareOfJointProp", "");

    query.put("mortgage", "");
    query.put("otherLoans", "");
    query.put("taxesOwed", "");
    query.put("estFunerSettlCost", "");

    query.put("giftsAfter1976", "");
    query.put("toSpouse", "");
    query.put("toCharity", "");
  }

}
