/*
 * Serves a savings-growth calculator using the same request flow as the loan servlet: parameters
 * are copied into a table, templates are chosen and confined to fileRoot + appName, and the result
 * is rendered through HtmlTemplateParser. When "step" is present, it parses the initial deposit, a
 * percent rate, an optional periodic payment, payments per year, the term and its unit, and
 * converts the term to years. It then computes the end amount with CalcUtils.compoundInterest
 * alone, or combined with AnnuityCalc when there are payments. Formatted results and wording for
 * the frequency and the term unit go into the table before the output template is drawn.
 */
package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.calculators.AnnuityCalc;
import com.lorlatro.money.calculators.CalcUtils;
import com.lorlatro.money.util.HtmlTemplateParser;
import com.lorlatro.servlet.money.util.Config;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class moneygrow extends HttpServlet {

  /**
   * Properties read from Config in init; only the "fileroot" entry is used.
   */
  private Hashtable props;
  private String fileRoot;
  private String appName;

  static String defInTemplName = "moneygrowinput.html";
  static String defOutTemplName = "moneygrow.html";


  public void doAction( HttpServletRequest request, HttpServletResponse response ) 
    throws ServletException, IOException {
    
    ServletOutputStream out = response.getOutputStream();
    response.setContentType( "text/html" );
    boolean calculated = (request.getParameter("step") != null);

    float initDeposit = 0;
    float rate_perc = 0;
    float payment = 0;
    int freq = 0;
    float term = 0;
    int termUnit = 0;
    float termInYears = 0;
    float endAmount = 0;
    boolean OK = true;
    StringBuffer errStr = new StringBuffer();
    String problem = "";

    // Holds every request parameter and then the computed values, and serves as the substitution
    // map for the template.
    Hashtable results = new Hashtable();
    for (Enumeration requestNames=request.getParameterNames(); 
      requestNames.hasMoreElements();) 
    {
      String name = (String) requestNames.nextElement();
      results.put(name, request.getParameter(name));
    }

    // output file location 
    String templPath;
    // template to be printed on calculation step
    String outputTemplName;
    // template to be used before calculation step
    String inputTemplName;
    if (((templPath = request.getParameter("templPath")) == null) ||
        templPath.equals("")) {
      templPath = fileRoot + appName;
    }
    if (((inputTemplName = request.getParameter("inputTemplName")) == null) || 
        inputTemplName.equals("")) {
      inputTemplName = defInTemplName;
    }
    if (((outputTemplName =  request.getParameter("outputTemplName")) == null) || 
        outputTemplName.equals("")) {
      outputTemplName = defOutTemplName;
    }
    // If either template falls outside fileRoot + appName, all three choices revert to the
    // defaults together.
    if (!Config.inFolder(fileRoot + appName, templPath + inputTemplName, templPath + outputTemplName)) {
      templPath = fileRoot + appName; inputTemplName = defInTemplName; outputTemplName = defOutTemplName;
    }
    String template = templPath + inputTemplName;

    if (calculated) {

      try {
        String param;
        if (((param = request.getParameter("presval")) != null) 
        && !request.getParameter("presval").equals("")) {
          problem = " an initial deposit";
          initDeposit = new Float(CalcUtils.formatNumericString(param)).floatValue();
        } else {
          errStr.append("<font color=red>error: you didn't specify an initial deposit<p></font>");
          OK = false;
        }
        if (((param = request.getParameter("rate")) != null) 
        && !request.getParameter("rate").equals("")) {
          problem = " an interest rate";
          // The rate stays a percent here, and is passed to CalcUtils and AnnuityCalc in that
          // form.
          rate_perc = new Float(CalcUtils.formatNumericString(param)).floatValue();
        } else {
          errStr.append("<font color=red>error: you didn't specify an interest rate<p></font>");
          OK = false;
        }
        // An empty payment means no additional payments; only a field absent from the request
        // counts as an error.
        if (((param = request.getParameter("payment")) != null) ) {
          if (request.getParameter("payment").equals("")) {
            payment = 0;
          } else {
            problem = " the amount of additional payments";
            payment = new Float (CalcUtils.formatNumericString(param)).floatValue();
          }
        } else {
          errStr.append("<font color=red>error: you didn't specify the amount of additional payments<p></font>");
          OK = false;
        }
        
        // Payments per year, later matched against 1, 4, 6, 12, 52 or 365 to word the period.
        freq = (new Integer(CalcUtils.formatNumericString(
                           request.getParameter("paymperyear"))).intValue());
        if (((param = request.getParameter("term")) != null) 
        && !request.getParameter("term").equals("")) {
          problem = " the duration of your investment";
          term = new Float(CalcUtils.formatNumericString(param)).floatValue();
        } else {
          errStr.append("<font color=red>error: you didn't specify how long you intend to keep saving<p></font>");
          OK = false;
        }
        // The unit is given as days per unit; the switch below recognises 365, 30, 7 and 1.
        termUnit = (new Integer(CalcUtils.formatNumericString(
                           request.getParameter("termunit")))).intValue();
        
      } 
      catch (NumberFormatException e) {
        // Names only the first field that failed, since the exception skips the remaining fields.
        errStr.append("<font color=red>error: you have entered an invalid number for" + problem + "<p></font>");
        OK = false;
      }

      if (OK) {
        // term unit is given in days; 30 stands for calendar months
        if ( termUnit != 30 )
          termInYears = (float) ((term * termUnit) / 365.0);
        else
          termInYears = term / 12;
        try {
        // all payments at the same time at beginning of schedule
          if ( payment <= 0 ) {
            endAmount = CalcUtils.compoundInterest (initDeposit, rate_perc, termInYears, 1);
            
          } else {
            AnnuityCalc calc = new AnnuityCalc(payment, rate_perc, freq, termInYears, 0.0F);
            calc.calculate();
            // With payments, the deposit is compounded at freq per year and added to the annuity
            // return; a zero deposit is left out.
            if (initDeposit > 0 )
              endAmount = calc.getTotalReturn() + CalcUtils.compoundInterest(initDeposit, rate_perc, termInYears, freq);
            else
              endAmount = calc.getTotalReturn();
          }
        } catch (Exception ex) {
          errStr.append("<font color=red>error: " + ex.getMessage() + "</font>");
          return;
        }

        String freqStr = "";
        // Any freq not listed leaves freqStr empty.
        switch (freq) {
          case 1:
            freqStr = "year";
            break;
          case 4:
            freqStr = "quarter";
            break;
          case 6:
            freqStr = "two month";
            break;
          case 12:
            freqStr = "month";
            break;
          case 52:
            freqStr = "week";
            break;
          case 365:
            freqStr = "day";
            break;
        }

        String termUnitStr = "";
        switch (termUnit) {
          case 365:
            termUnitStr = "years";
            break;
          case 30:
            termUnitStr = "month";
            break;
          case 7:
            termUnitStr = "weeks";
            break;
          case 1:
            termUnitStr = "days";
            break;
        }

        NumberFormat nf = NumberFormat.getInstance();
        // One decimal place for the rate; for example, 4.37 is formatted as "4.4".
        nf.setMaximumFractionDigits(1);
        NumberFormat moneyFormat = NumberFormat.getInstance();
        moneyFormat.setMinimumFractionDigits(2);
        moneyFormat.setMaximumFractionDigits(2);

        results.put("endamount", moneyFormat.format(endAmount));
        results.put("initdeposit", moneyFormat.format(initDeposit));
        results.put("interestrate", nf.format(rate_perc));
        // For example, payment 100 with freq 12 gives "100.00 every month".
        if (payment > 0)
          results.put("additionalpaym", moneyFormat.format(payment)+" every "+ freqStr);
        else
          results.put("additionalpaym", "None");
        // Whole terms are shown without decimals, for example 5.0 as "5", and other terms with up
        // to two decimals; nf is only changed after the rate has already been formatted, so the
        // rate keeps one decimal.
        if (term == (int)term) 
          nf.setMaximumFractionDigits(0);
        else
          nf.setMaximumFractionDigits(2);
  
        results.put("termunitstr", termUnitStr);
        results.put("term", nf.format(term));
      }
    }

    // The error key is always set, and is empty when nothing failed.
    results.put("error", errStr.toString());
    // The output template is used only after a successful calculation; otherwise the input
    // template is rendered again.
    if (calculated && OK)
      template = templPath + outputTemplName;

    try {
      HtmlTemplateParser parser = new HtmlTemplateParser(results, "<>");
      // A path starting with "http" in any letter case is fetched as a URL; anything else is read
      // as a file.
      if (template.toLowerCase().startsWith("http"))
        parser.walk(new URL(template));
      else
        parser.walk(template, true);
      out.print(parser.getOutput());
    } catch(InvocationTargetException ex) {
      out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()) + "<br>");
      out.print("Exception: " + HtmlUtils.escapeHtml(ex.getTargetException().toString()));
      out.print(". If you see this message, please notify the webmaster.</BODY></HTML>");
    }
    catch(Exception ex) {
      out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()) + ". If you see this message, please notify the webmaster.</BODY></HTML>");
    }

  }

  public void doGet(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException{
    doAction(req, res);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException {
 
    doAction(req, res);
  }

  /**
   * Reads fileroot once; any failure while loading the config leaves it as an empty string.
   */
  public void init( ServletConfig config ) throws ServletException {    

    try {
      props = Config.getPropertiesFromConfig();
      fileRoot = (String) props.get("fileroot");
      if (fileRoot == null) fileRoot = "";
    } catch (Exception e) { fileRoot = ""; }

    appName = "moneygrow/";
  }


}
