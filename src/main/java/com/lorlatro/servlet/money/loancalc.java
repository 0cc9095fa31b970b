/*
 * Serves a loan calculator page over GET and POST. Each request copies its parameters into a
 * table, picks an input and an output HTML template, and renders one of them through
 * HtmlTemplateParser, using the table as substitutions. Without a "step" parameter the input
 * template is shown with default rate-change fields. With it, principal, rate, months and up to
 * three rate changes are parsed and handed to LoanCalculator, and its totals and two yearly HTML
 * tables are added to the table before the output template is rendered. fileRoot and appName, set
 * once in init, bound where templates may be read from.
 */
package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.calculators.CalculatorException;
import com.lorlatro.money.calculators.LoanCalculator;
import com.lorlatro.money.util.HtmlTemplateParser;
import com.lorlatro.servlet.money.util.Config;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.NumberFormat;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class loancalc extends HttpServlet {

  /**
   * Properties read from Config in init; only the "fileroot" entry is used.
   */
  private Hashtable props;
  /**
   * Base folder for templates; it is an empty string when the config lacks the entry or cannot be
   * read, so templates then resolve from appName alone.
   */
  private String fileRoot;
  private String appName;

  /**
   * Defaults used when the request names no template, or names one outside fileRoot + appName.
   */
  static String defInTemplName = "loancalcinput.html";
  static String defOutTemplName = "loan.html";


  public void doAction( HttpServletRequest request, HttpServletResponse response ) 
    throws ServletException, IOException {
    
    ServletOutputStream out = response.getOutputStream();
    response.setContentType( "text/html" );
    // Any value of "step", even an empty one, marks a calculation request; its absence means the
    // form is being shown for the first time.
    boolean calculated = (request.getParameter("step") != null);

    double prin = 0;
    double r = 0;
    int n = 0;
    // Three fixed rate-change slots; a slot the request leaves unset keeps the array default of 0.
    double[] rChange = new double[3];
    int[] rChangePeriod = new int[3]; 
    boolean OK = true;
    StringBuffer errStr = new StringBuffer();
    // Set to the label of the field about to be parsed, so the NumberFormatException handler can
    // name the field that failed.
    String problem = "";

    // Holds every request parameter. Later puts overwrite the user's values with formatted
    // results, and the whole table feeds template substitution.
    Hashtable query = new Hashtable();
    for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      query.put(name, request.getParameter(name));
    }

    String templPath;
    if (((templPath = request.getParameter("templPath")) == null) ||
        templPath.equals("")) {
      templPath = fileRoot + appName;
    }

    String inputTemplName;
    if (((inputTemplName = request.getParameter("inputTemplName")) 
        == null) || inputTemplName.equals("")) {
      inputTemplName = defInTemplName;
    }
    String outputTemplName;
    if (((outputTemplName = request.getParameter("outputTemplName")) 
        == null) || outputTemplName.equals("")) {
      outputTemplName = defOutTemplName;
    }
    // If either chosen template falls outside fileRoot + appName according to Config.inFolder, all
    // three values revert to the defaults together, so a partly overridden choice cannot mix
    // folders.
    if (!Config.inFolder(fileRoot + appName, templPath + inputTemplName, templPath + outputTemplName)) {
      templPath = fileRoot + appName; inputTemplName = defInTemplName; outputTemplName = defOutTemplName;
    }

    String template = templPath + inputTemplName;


    if (!calculated) {
      // Only fills rate-change keys that are missing, so values the user already sent are kept.
      initDefInput (query);
    }
    else {
      try {
        String param;
        if (((param = request.getParameter("principal")) != null)
          && !request.getParameter("principal").equals("")) {
          problem = " number for the amount borrowed";
          // formatString keeps only digits and dots, so "$12,500" parses as 12500.
          prin = new Double(formatString(param)).doubleValue();
        } else {
          errStr.append("<font color=red>error: you didn't specify the amount borrowed<p></font>");
          OK = false;
        }
        if (((param = request.getParameter("intrate")) != null) 
        && !request.getParameter("intrate").equals("")) {
          problem = " number for the interest rate";
          // The rate is entered as a percent; for example, "6.5" becomes 0.065.
          r = new Double(formatString(param)).doubleValue() / 100;
        } else {
          errStr.append("<font color=red>error: you didn't specify the interest rate<p></font>");
          OK = false;
        }
        if (((param = request.getParameter("months")) != null) 
        && !request.getParameter("months").equals("")) {
          problem = " number of monthly payments";
          n = new Integer(formatString(param)).intValue();
        } else {
          errStr.append("<font color=red>error: you didn't specify the number of monthly payments<p></font>");
          OK = false;
        }
        // For i = 0, 1, 2 this reads ratechange1..3 and ratechangeperiod1..3; an absent or empty
        // field leaves its slot at 0.
        for (int i=0; i<rChange.length; i++) {
          if (((param = request.getParameter("ratechange" + (i+1))) != null) && !request.getParameter(
                       "ratechange" + (i+1)).equals("")) {
            rChange[i] = new Double(param).doubleValue();
          }
          problem = " number of years in the description of rate changes";
          if (((param = request.getParameter("ratechangeperiod" + (i+1))) != null)  && !request.getParameter(
                       "ratechangeperiod" + (i+1)).
                       equals("")) {
            rChangePeriod[i] = new Integer(formatString(param)).intValue();
          }
        }
      } 
      catch (NumberFormatException e) {
        // Only the first bad number is reported, because the exception leaves the try block and
        // skips the remaining fields.
        errStr.append("<font color=red>error: you have entered an invalid " + problem + "<p></font>");
        OK = false;
      }

      // Any missing or malformed field leaves OK false, so the calculator does not run and the
      // input template is shown again with the error text.
      if (OK) {
        LoanCalculator calc = new LoanCalculator(prin, r, n, rChange, rChangePeriod);
        try {
          calc.calculate();
        } catch (CalculatorException ex) {
          errStr.append("<font color=red>error: " + ex.getMessage() + "</font>");
          return;
        }

        NumberFormat nf = NumberFormat.getInstance();
        // Money figures are shown as whole numbers; for example, 1234.56 is formatted as "1,235",
        // with grouping that follows the default locale.
        nf.setMaximumFractionDigits(0);
        NumberFormat cf = NumberFormat.getCurrencyInstance();

        query.put("principal", nf.format(prin));
        // The rate is turned back into a percent for display, with the multiplication done in
        // float.
        query.put("intrateperc", String.valueOf((float) r * 100 ));
        query.put("months", String.valueOf(n));
        query.put("initloanpaym", nf.format(calc.getStartMonthLoanPaym()));
        query.put("endingloanpaym", nf.format(calc.getEndMonthLoanPaym()));
        query.put("totalloaninterest", nf.format(calc.getTotalLoanInterest()));
        query.put("initcreditpaym", nf.format(calc.getStartMonthCreditPaym()));
        query.put("endingcreditpaym", nf.format(calc.getEndMonthCreditPaym()));
        query.put("totalcreditinterest", nf.format(calc.getTotalCreditInterest()));
        query.put("ratechangeperiod1", String.valueOf(rChangePeriod[0]));
        query.put("ratechange1", String.valueOf((float)rChange[0] * 100));
        query.put("ratechangeperiod2", String.valueOf(rChangePeriod[1]));
        query.put("ratechange2", String.valueOf((float)rChange[1] * 100));
        query.put("ratechangeperiod3", String.valueOf(rChangePeriod[2]));
        query.put("ratechange3", String.valueOf((float)rChange[2] * 100));

        String title = "";
        String[] strs = null;
        String ltyellow = "\"#FFFFCC\"";
        String dkyellow = "\"#FFFF99\"";
        String green =    "\"#CCCC99\"";
        String font = "<FONT FACE=\"VERDANA,ARIAL,HELVETICA\" SIZE=\"1\"><CENTER>";
        String closetd = "</CENTER></FONT></TD>\n";
      
        // Pass j = 0 builds the loan table and pass j = 1 the line-of-credit table, both with the
        // same six-column layout.
        for (int j=0; j<2; j++)
        {
          String results = "";
          String color = green;
          String td = "<TD BGCOLOR=" + color + " VALIGN=\"MIDDLE\">";

          if (j == 0) {
            strs = calc.loanDataToStrings();
            title = "Loan";
          }
          else {
            title = "Line of Credit";
            strs = calc.creditDataToStrings();
          }
          results += "<p><TABLE BORDER=0 CELLPADDING=5 CELLSPACING=5 WIDTH=400 COLS=6>";
          results += "<TR><TD COLSPAN=6>" + font + title + closetd + "</TR>";
          td += font;
          results += "<TR>" + td + "Year" + closetd + td + "Monthly Payment" 
                 + closetd + td +  "Remaining Amount Owed" +
                 closetd + td +  "Yearly Principal Paid" +
                 closetd + td + "Yearly Interest Paid" + closetd + td +
                 "Cumulative Interest Paid" + closetd  + 
                 "</TR>";
          StringTokenizer st = null;
          String row = "";

          for (int i = 0; i < strs.length; i++)
          {
            td = "<TD BGCOLOR=" + ltyellow + " VALIGN=\"MIDDLE\"><FONT FACE=\"VERDANA,ARIAL,HELVETICA\" SIZE=\"1\"><CENTER>";
            // Each string from the calculator is split on spaces and tabs, and five tokens are
            // taken from it; the first column is the row index, not a token.
            st = new StringTokenizer(strs[i], " \t");
            // Rows are labelled with the loop index, so the first year row shows 0.
            row = "<TR>" + td + i + closetd +
                  td + st.nextToken() + closetd +
                  td + st.nextToken() + closetd +
                  td + st.nextToken() + closetd +
                  td + st.nextToken() + closetd +
                  td + st.nextToken() + closetd +
                  "</TR>";
            results += row;
          }
          results += "</TABLE><BR>";
          // Stored under loanyearlyresults or credityearlyresults for the output template to
          // substitute.
          if (j == 0)
            query.put("loanyearlyresults", results);
          else
            query.put("credityearlyresults", results);
        }
      }
    }

    // The error key is always set, and is empty when nothing failed.
    query.put("error", errStr.toString());
    // The output template is used only after a successful calculation; otherwise the input
    // template is rendered again with the error text.
    if (calculated && OK)
      template = templPath + outputTemplName;
    try {
      HtmlTemplateParser parser = new HtmlTemplateParser(query, "<>");
      // A path starting with "http" in any letter case is fetched as a URL; anything else is read
      // as a file path.
      if (template.toLowerCase().startsWith("http"))
        parser.walk(new URL(template));
      else
        parser.walk(template, true);
      out.print(parser.getOutput());
    } catch(InvocationTargetException ex) {
      // A reflective failure shows both the wrapper and its wrapped cause, each HTML-escaped.
      out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()) + "<br>");
      out.print("Exception: " + HtmlUtils.escapeHtml(ex.getTargetException().toString()));
      out.print(". If you see this message, please notify the webmaster.</BODY></HTML>");
    }
    catch(Exception ex) {
      out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()) + ". If you see this message, please notify the webmaster.</BODY></HTML>");
    }    
  }


  /**
   * GET and POST are handled identically through doAction.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException{
    doAction(req, res);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException {
 
    doAction(req, res);
  }

  /**
   * Keeps only the ASCII digits and '.', dropping signs, commas, spaces and letters; for example,
   * "-1,000.50" becomes "1000.50", and "abc" becomes "", which the caller's parse then rejects
   * with NumberFormatException.
   */
  public String formatString(String string) {   
    StringBuffer value = new StringBuffer();  
    StringCharacterIterator iterator =  
      new StringCharacterIterator(string);  
  
    char character =  iterator.first();  
  
    while (character !=  CharacterIterator.DONE ){  
      if (((character <= '9') && (character >= '0')) || (character == '.'))  
        value.append(character);  
  
      character = iterator.next();  
    }  
    return value.toString();  
  } 

  /**
   * Reads fileroot once; any failure while loading the config leaves it as an empty string rather
   * than stopping the servlet.
   */
  public void init( ServletConfig config ) throws ServletException {    

    try {
      props = Config.getPropertiesFromConfig();
      fileRoot = (String) props.get("fileroot");
      if (fileRoot == null) fileRoot = "";
    } catch (Exception e) { fileRoot = ""; }

    appName = "loancalc/";
  }


  /**
   * Gives each rate-change field a "0.0" default for the first display of the form.
   */
  protected void initDefInput (Hashtable queryHash)
  {
    if (!queryHash.containsKey("ratechange1"))
      queryHash.put("ratechange1", "0.0");
    if (!queryHash.containsKey("ratechange2"))
      queryHash.put("ratechange2", "0.0");
    if (!queryHash.containsKey("ratechange3"))
      queryHash.put("ratechange3", "0.0");
  }

}
