/*
 * Serves a return-rate calculator page over GET and POST. A first visit renders an empty input
 * form. A posted form is parsed into start and end dates, start and end values, and a Vector of
 * Deposit additions and withdrawals, which ReturnRateCalculator turns into annual and total return
 * percentages. doAction collects the request parameters and the computed results in one Hashtable,
 * and an HtmlTemplateParser merges it into either the input or the output template. generateForm
 * writes the hidden step, numdeposits and template fields that the next POST reads back, and init
 * must set the template root first.
 */
package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.calculators.CalcUtils;
import com.lorlatro.money.calculators.CalculatorException;
import com.lorlatro.money.calculators.Deposit;
import com.lorlatro.money.calculators.ReturnRateCalculator;
import com.lorlatro.money.util.HtmlTemplateParser;
import com.lorlatro.servlet.money.util.Config;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class returnrate extends HttpServlet {

  /**
   * Written by doAction only on the first-visit path, and shared by every request this servlet
   * instance handles.
   */
  String inputForm = "";
    /**
     * Filled in init from Config.getPropertiesFromConfig; only its "fileroot" entry is read.
     */
    private Hashtable props;
    private String fileRoot;
    private String appName;
    /**
     * Default template names, used when a request leaves the name parameters empty or the
     * Config.inFolder check rejects the combined paths.
     */
    static String defInTemplName = "returnrateinput.html";
    static String defOutTemplName = "returnrate.html";

  public void doAction(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    // When _caller is "scriptlet" (any case), the writer is left open at the end so the calling
    // page can keep writing to it.
    boolean closeOutStream = (request.getParameter("_caller") == null)
      || (request.getParameter("_caller").equalsIgnoreCase("scriptlet") == false);

    PrintWriter out = response.getWriter();
    response.setContentType("text/html");

    Date defaultStartDate = new Date();
    // Defaults the start date to the same moment one year earlier, for the blank form and for rows
    // added through "Add More Fields".
    defaultStartDate.setYear(defaultStartDate.getYear() - 1);

    // The generated form posts a hidden step field, so any submission of it, including "Add More
    // Fields", counts as calculated.
    boolean calculated = (request.getParameter("step") != null);

    boolean addMoreFields = (request.getParameter("addmorefields") != null);

    Date startDate = defaultStartDate ;
    Date endDate =  new Date();
    double startAmount = 0.00D;
    double endAmount = 0.00D;
    int numDeposits = 0;
    int numNewFields = 0;
    Vector deposits = new Vector();

    StringBuffer errStr = new StringBuffer();

    Hashtable query = new Hashtable();
    // Only the first value of each parameter is kept; this map later also carries the computed
    // template values.
    for (Enumeration parameterNames = request.getParameterNames(); parameterNames.hasMoreElements();) {
      String name = (String)parameterNames.nextElement();
      query.put( name, request.getParameter( name ) );
    }

    String templPath;
    if ((templPath = request.getParameter("templPath")) == null || templPath.equals(""))
      templPath = fileRoot + appName;
    String inputTemplName;
    if ((inputTemplName = request.getParameter("inputTemplName")) == null || inputTemplName.equals(""))
      inputTemplName = defInTemplName;
    String outputTemplName;
    if ((outputTemplName = request.getParameter("outputTemplName")) == null || outputTemplName.equals(""))
      outputTemplName = defOutTemplName;
    // If the check fails, all three values are reset together, so a request cannot mix a custom
    // path with default names.
    if (!Config.inFolder(fileRoot + appName, templPath + inputTemplName, templPath + outputTemplName)) {
      templPath = fileRoot + appName; inputTemplName = defInTemplName; outputTemplName = defOutTemplName;
    }

    String template = templPath + inputTemplName;


    // A plain first visit gets a blank form with three empty deposit rows, generated with null
    // deposits.
    if (!calculated && !addMoreFields) {
      this.inputForm = generateForm(defaultStartDate, new Date(), 0.00, 0.00, null, inputTemplName,
                              outputTemplName, templPath);
      query.put("inputform", this.inputForm );
    }

    if (calculated) {
      final int MAX_NUM_DEPOSITS = 99;
      final int MIN_NUM_DEPOSITS = 3;

      boolean OK = true;
      String problem = "";

      // collecting the posted data
      try {
        problem = "the starting date of your investment";
        String param;
        if ((param = request.getParameter("startdate")) != null && !request.getParameter("startdate").equals("")) {
          if ((startDate = new Date(param)) == null) {
            errStr.append("<font color=red>error: you used invalid format for ").append(problem).append("<p></font>");
            OK = false;
          }
        } else {
          errStr.append("<font color=red>error: you didn't specify ").append(problem).append("<p></font>");
          OK = false;
        }

        problem = "the ending date of your investment";
        if ((param = request.getParameter("enddate")) != null && !request.getParameter("enddate").equals("")) {

          if ((endDate = new Date(param)) == null) {
            errStr.append("<font color=red>error: you used invalid format for ").append(problem).append("<p></font>");
            OK = false;
          }
        } else {
          errStr.append("<font color=red>error: you didn't specify ").append(problem).append("<p></font>");
          OK = false;
        }

        // Compares M/D/YYYY strings, so two times on the same calendar day count as equal dates.
        if ((formatDate(startDate)).equals(formatDate(endDate))) {
          errStr.append("<font color=red>error: the starting date of your investment should precede the ending date<p></font>");
          OK = false;
        }

        problem = "the starting value of your investment";
        if ((param = request.getParameter("startamount")) != null && !request.getParameter("startamount").equals("")) {
          startAmount = (new Double(CalcUtils.formatNumericString(param))).doubleValue();
          if (startAmount == 0.0D) {
            errStr.append("<font color=red>error: invalid value. Please enter a non-zero number as ").
            append(problem).append("<p></font>");
            OK = false;
          }
        } else {
          errStr.append("<font color=red>error: you didn't specify ").append(problem).append("<p></font>");
          OK = false;
        }

        problem = "the ending value of your investment";
        if ((param = request.getParameter("endamount")) != null && !request.getParameter("endamount").equals("")) {
          endAmount = (new Double(CalcUtils.formatNumericString(param))).
            doubleValue();
          if (endAmount == 0.0D) {
            errStr.append("<font color=red>error: invalid value. Please enter a non-zero number as ").
            append(problem).append("<p></font>");
            OK = false;
          }
        } else {
          errStr.append("<font color=red>error: you didn't specify ").append(problem).append("<p></font>");
          OK = false;
        }

        // Row count comes from the hidden numdeposits field that generateForm writes, matching the
        // numbered depositdateN and depositamountN fields.
        numDeposits
          = (new Integer(CalcUtils.formatNumericString(request.getParameter(
                            "numdeposits")))).intValue();

        Date depositDate = null;
        double depositAmount = 0.00D;
        for (int i = 0; i < numDeposits; i++) {
          problem = "the date when you made the addition/withdrawal number " + (i+1);
          depositDate = null;

          if ((param = request.getParameter( "depositdate" + (i+1))) != null
              && !request.getParameter( "depositdate" + (i+1)).equals("")) {

            if ((depositDate = new Date(param)) == null) {
              errStr.append("<font color=red>error: you used invalid format for ").append(problem).
              append("<p></font>");
              OK = false;
            }
          } else {
            errStr.append("<font color=red>error: you didn't specify ").append(problem).append("<p></font>");
            OK = false;
          }

          problem = "the amount of the addition/withdrawal number " + (i + 1);

          if ((param = request.getParameter( "depositamount" + (i+1))) != null
              && !request.getParameter( "depositamount" + (i+1)).equals("")) {

            depositAmount = (new Double(CalcUtils.formatNumericString(
                    param))).doubleValue();
            // The deposittypeN radio posts 1 or -1, which gives the amount its sign; for example,
            // 500 with Withdrawal becomes -500. A missing radio throws NumberFormatException,
            // which lands in the catch below.
            depositAmount = depositAmount * (new Integer(request.getParameter( "deposittype" + (i+1)))).intValue();

          } else {
            errStr.append("<font color=red>error: you didn't specify ").append(problem).append("<p></font>");
            OK = false;
          }

          if (depositDate != null) // a date left blank is reported above
            deposits.addElement( new Deposit(depositDate, endDate, depositAmount) );

        } //  for(numDeposits)
      } //try for collecting the posted data
      catch (IllegalArgumentException e) {
        errStr.append("<font color=red>error: Invalid entry for ").append(problem).append("<p></font>");
        OK = false;
      }


      // Rows are added only after every current row validates, so the rebuilt form never carries
      // half-parsed values.
      if (addMoreFields && !OK) {
        errStr.append(
                "<font color=red>Please correct the error(s) before adding more addition-withdrawal fields.<br></font>");
        OK = false;
      }

      // With OK still true here, every posted row had a date, so deposits holds exactly
      // numDeposits entries and the removal loop below cannot run past its start.
      if (addMoreFields && OK) { // the user needs more fields --
        // don't do calculations, just generate text fields

        problem = "the number of addition-withdrawal fields you want to add";
        String param;
        if ((param = request.getParameter("morelines")) != null && !request.getParameter("morelines").equals("")) {
          try {
            numNewFields = new Integer(param).intValue();
          } catch (NumberFormatException e) {
            errStr.append("<font color=red>error: Invalid entry for ").append(problem).append("<p></font>");
            OK = false;
          }
        } else {
          errStr.append("<font color=red>error: you didn't specify ").append(problem).append("<p></font>");
          OK = false;
        }

        // adjust the number of new fields
        if ((numDeposits + numNewFields) > MAX_NUM_DEPOSITS) {
          numNewFields = MAX_NUM_DEPOSITS - numDeposits;
        }
        if ((numDeposits + numNewFields) < MIN_NUM_DEPOSITS) {
          numNewFields = MIN_NUM_DEPOSITS - numDeposits;
        }

        if (numNewFields >= 0) {
          for (int i = 0; i < numNewFields; i++) {
            deposits.addElement(new Deposit(defaultStartDate, endDate, 0.0D));
          }
        } else {
          for (int i = 0; i > numNewFields; i--) {
            deposits.removeElementAt(deposits.size() - 1);
          }
        }

        query.put("inputform", generateForm(startDate, endDate, startAmount, endAmount, deposits, inputTemplName,
                                            outputTemplName, templPath));

        // Forcing OK false skips the calculation block, so the response stays on the input
        // template with the resized form.
        OK = false; // to bypass calculations
      }

      // True only for a calculated post with no input errors and no add-fields request.
      if (OK) { //before this line, errStr consists of problems with input data

        try {
          ReturnRateCalculator calc
            = new ReturnRateCalculator(startDate, endDate,
                                                                    startAmount, endAmount, deposits);

          calc.calculate();

          NumberFormat nf = NumberFormat.getInstance();
          // Fixes output at two decimals; in a US-style locale, 1234.5 formats as "1,234.50".
          nf.setMinimumFractionDigits(2);
          nf.setMaximumFractionDigits(2);

          Properties result = new Properties();
          query.put( "startdate", formatDate(startDate) );
          query.put( "startvalue", nf.format(startAmount) );
          query.put( "enddate", formatDate(endDate) );
          query.put( "endvalue", nf.format(endAmount) );

          String depositsStr = "";

          if (deposits != null) {
            for (int i = 0; i < deposits.size(); i++) {
              Deposit theDeposit = (Deposit) deposits.elementAt(i);
              depositsStr = depositsStr + "<BR>" + (i+1) + ".&nbsp;";
              // A zero amount is listed as an addition, matching the radio choice in generateForm.
              if (theDeposit.getAmount() >= 0) {
                depositsStr = depositsStr + "Addition: &nbsp;&nbsp;";
              } else {
                depositsStr = depositsStr + "Withdrawal: &nbsp;&nbsp;";
              }
              depositsStr = depositsStr + "Date " + formatDate(theDeposit.getStartDate()) + "&nbsp;&nbsp;&nbsp;";
              depositsStr = depositsStr + "Amount $" + nf.format(theDeposit.getAmount());
            }
          }

          query.put("deposits", depositsStr );

          query.put( "annualreturn", nf.format(calc.getReturnRatePct()) + "%");

          query.put( "totalreturn", nf.format(calc.getTotalReturnPct()) + "%");

          query.put("inputform", generateForm(startDate, endDate, startAmount, endAmount, deposits, inputTemplName,
                                              outputTemplName, templPath));

          // Only a successful calculation switches to the output template; every other path
          // renders the input template with the error text.
          template = templPath + outputTemplName;
        } //try
        catch (CalculatorException e) {
          // Calculator errors are appended after any input errors and keep the input template.
          errStr.append("<font color=red>error: ").append(e.getMessage()).append("</font><p>");
        }
      }
    } //if(calculated)

    // Runs on every path. The form is regenerated from the current fields, replacing any earlier
    // inputform value, so the page always shows the user's latest entries.
    query.put( "error", errStr.toString() );
     query.put("inputform", generateForm(startDate, endDate, startAmount, endAmount, deposits, inputTemplName,
                                              outputTemplName, templPath));

    try {
      HtmlTemplateParser parser = new HtmlTemplateParser( query, "<>" );

      // A template path beginning with "http" (any case) is fetched as a URL; any other path is
      // handed to walk as a string.
      if ( template.toLowerCase().startsWith("http") )
        parser.walk(new URL( template ));
      else
        parser.walk(template, true);

       out.print(parser.getOutput());
    }

    catch (InvocationTargetException ex) {
      // Reports both the wrapper and its target exception, each HTML-escaped before printing.
      out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()) + "<br>" + "Exception: " + HtmlUtils.escapeHtml(ex.getTargetException().toString()) + ". If you see this message, please notify the webmaster.");
      out.print("</BODY></HTML>");
    }
    catch (Exception ex) {
      out.print("<HTML><BODY>Exception: " + HtmlUtils.escapeHtml(ex.toString()) + ". If you see this message, please notify the webmaster.");
      out.print("</BODY></HTML>");
    }

    if (closeOutStream) {
      out.close();
    }
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    // GET and POST share doAction, so a query-string request is handled the same way as a form
    // post.
    this.doAction( req, res );
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    this.doAction( req, res );
  }

  public String formatDate(Date d) {
    // Date months are zero-based and years count from 1900, so both are shifted. No zero padding
    // is added: month index 2, day 5 gives "3/5/…".
    return (d.getMonth() + 1) + "/" + d.getDate() + "/" + (1900 + d.getYear());
  }

  // escapes a value for use inside a double-quoted HTML attribute
  private static String escapeAttr(String s) {
    // A null input is returned as null.
    if (s == null)
      return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '&')
        sb.append("&amp;");
      else if (c == '"')
        sb.append("&quot;");
      else if (c == '<')
        sb.append("&lt;");
      else if (c == '>')
        sb.append("&gt;");
      else
        sb.append(c);
    }
    return sb.toString();
  }

  public String generateForm(Date startDate, Date endDate,
                             double startAmt, double endAmt,
                             Vector deposits,
                             String inputTemplName, String outputTemplName, String templPath)  {

// Placeholder words such as startdateval sit between quotes so the tokenizer below can find them
// as whole tokens and replace them.
String formtmpl1 =
"<form method=\"POST\">"
+"<input type=\"hidden\" name=\"step\" value=\"calced\">"
+"<P>&nbsp;"
+"STARTING VALUE"
+"<BR>"
+"&nbsp;Date:"
+"<INPUT TYPE = \"text\" NAME=\"startdate\" VALUE =\"startdateval\" MAXLENGTH = 10 "
+"SIZE=10>"
+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
+"Amount:"
+"<INPUT TYPE = \"text\" NAME=\"startamount\"  VALUE = \"startamountval\" "
+" MAXLENGTH = 12 SIZE=12>"
+"<BR>"
+"&nbsp;ENDING VALUE"
+"<BR>"
+" &nbsp;Date:"
+"<INPUT TYPE = \"text\" NAME=\"enddate\" VALUE = \"enddateval\" "
+"MAXLENGTH = 10 SIZE=10>"
+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
 +"Amount:"
 +"<INPUT TYPE = \"text\" NAME=\"endamount\" VALUE = \"endamountval\" "
  +"MAXLENGTH = 12 SIZE=12>"
 +"<BR><BR>&nbsp;&nbsp;";

  // Template names and path round-trip through hidden fields and are attribute-escaped because
  // they come straight from request parameters.
  formtmpl1 = formtmpl1 + "<INPUT TYPE=\"hidden\" NAME=\"inputTemplName\" VALUE=\"" + escapeAttr(inputTemplName) + "\">";
  formtmpl1 = formtmpl1 + "<INPUT TYPE=\"hidden\" NAME=\"outputTemplName\" VALUE=\"" + escapeAttr(outputTemplName) + "\">";
  formtmpl1 = formtmpl1 + "<INPUT TYPE=\"hidden\" NAME=\"templPath\" VALUE=\"" + escapeAttr(templPath) + "\">";

 formtmpl1 = formtmpl1 + "<INPUT TYPE=\"submit\" NAME=\"calculate\" VALUE=\"Calculate\"><br>";

 String curTok = "";
 NumberFormat nf = NumberFormat.getInstance();
 StringBuffer outstr = new StringBuffer();
 // Splitting on the double quote and returning the quotes as tokens lets each placeholder be
 // swapped while every quote is copied back unchanged.
 StringTokenizer strtok = new StringTokenizer(formtmpl1, "\"", true);
 while (strtok.hasMoreTokens()) {
   curTok = strtok.nextToken();
   if (curTok.equals( "startdateval" ))
       outstr.append(formatDate(startDate));
   else
     if (curTok.equals( "startamountval" ))
       outstr.append(nf.format(startAmt));
   else
     if (curTok.equals( "enddateval" ))
       outstr.append(formatDate(endDate));
   else
     if (curTok.equals( "endamountval" ))
       outstr.append(nf.format(endAmt));
   else
       outstr.append(curTok);
 }

 // generate the html table cells with input datestr and amounts

 if(deposits == null || deposits.size() == 0){
   // An empty or null list is replaced by three zero-amount rows dated at startDate.
   deposits = new Vector();
   for (int i = 0; i < 3; i++)
     deposits.addElement( new Deposit(startDate, endDate, 0.0D));
 }

 outstr.append("<p>&nbsp;ADDITIONS AND WITHDRAWALS<BR>");
 outstr.append("<TABLE COLUMNS=4 BORDER=0>");
 outstr.append("<TR><TD><FONT FACE=\"verdana\" SIZE=\"2\">Date:</TD>")
       .append("<TD><FONT FACE=\"verdana\" SIZE=\"2\">Amount:</TD>")
       .append("<TD></TD><TD></TD></TR>");

// The words depositdate, depositamount and deposittype are bare names here; each row gets its
// 1-based index appended, so row 2 posts depositdate2, depositamount2 and deposittype2.
String formtmpl2 =
 "<TR><TD><FONT FACE=\"verdana\" SIZE=\"2\">\n"
 +"<INPUT TYPE = \"text\" NAME=\"depositdate\" VALUE = \"depositdateval\" "
 +"MAXLENGTH = 10 SIZE=10></TD>\n"
 +"<TD><FONT FACE=\"verdana\" SIZE=\"2\">"
   +"<INPUT TYPE = \"text\" NAME=\"depositamount\" VALUE = \"depositamountval\" "
   +"MAXLENGTH = 10 SIZE=10></TD>\n"
 +"<TD><FONT FACE=\"verdana\" SIZE=\"2\">"
   +"<INPUT TYPE=RADIO NAME=\"deposittype\" value=\"1\" additionchecked >Addition</TD>\n"
 +"<TD><FONT FACE=\"verdana\" SIZE=\"2\">"
   +"<INPUT TYPE=RADIO NAME=\"deposittype\" VALUE=\"-1\" withdrawalchecked > Withdrawal</TD></TR>\n";

 Deposit theDeposit = null;
 for (int i = 0; i < deposits.size(); i++) {

   // A fresh tokenizer is needed for each row because the previous one is used up. Spaces are
   // delimiters too, so additionchecked and withdrawalchecked stand alone as tokens.
   strtok = new StringTokenizer(formtmpl2, " \"", true);

   theDeposit = (Deposit) deposits.elementAt(i);
   while (strtok.hasMoreTokens()){
      curTok = strtok.nextToken();

     if (curTok.equals( "depositdate" ))
       outstr.append("depositdate" + (i+1));
     else
      if(curTok.equals( "depositdateval" ))
       outstr.append(formatDate(theDeposit.getStartDate()));

     else
      if(curTok.equals( "depositamount" ))
       outstr.append("depositamount" + (i+1));

     else
     if (curTok.equals( "depositamountval" )){

         String tmp;
         // Only the magnitude is shown because the radio carries the sign; zero is written as "0"
         // rather than a locale-formatted number.
         if(Math.abs(theDeposit.getAmount()) == 0.0F)
           tmp = "0";
         else
           tmp = nf.format(Math.abs(theDeposit.getAmount()));
         outstr.append(tmp);
     }
     else
      if(curTok.equals( "deposittype" ))
       outstr.append("deposittype" + (i+1));

     else
      if(curTok.equals( "additionchecked" )) {
        // Exactly one radio is checked per row; an amount of zero counts as an addition.
        if (theDeposit.getAmount() >= 0)
           outstr.append("CHECKED");
      }
     else
      if(curTok.equals( "withdrawalchecked" )){
         if (theDeposit.getAmount() < 0)
           outstr.append("CHECKED");
      }
     else
       outstr.append(curTok);
   }
 }
 outstr.append("</TABLE>");
 outstr.append("<BR>&nbsp; I want <INPUT TYPE=\"TEXT\" NAME=\"morelines\" ")
       .append("VALUE=\"0\" MAXLENGTH = \"2\" SIZE=\"3\"> more addition-and-withdrawal fields.<BR>\n");
 // Equals the number of rows just rendered; the next POST reads it back as numDeposits.
 outstr.append("<INPUT TYPE=\"hidden\" NAME=\"numdeposits\" VALUE=\"")
       .append(deposits.size()).append("\">\n");

 // This button posts the hidden step field along with addmorefields, so doAction re-validates
 // before resizing.
 outstr.append("&nbsp;&nbsp;<INPUT TYPE=\"submit\" NAME=\"addmorefields\" VALUE=\"Add More Fields\"><br><br>");
 outstr.append("</FORM>\n");

 return outstr.toString();
}


   /**
    * Initialize this servlet.
    * The <CODE>props</CODE> and <CODE>fileRoot</CODE> instance variables
    * derive their values from the configuration properties.
    */
   public void init(ServletConfig config) throws ServletException {
     // Any failure reading configuration, or a missing fileroot entry, leaves fileRoot empty, and
     // templates then resolve relative to "returnrate/".
     try {
       props = Config.getPropertiesFromConfig();
       fileRoot = (String) props.get("fileroot");
       if (fileRoot == null)
         fileRoot = "";
     } catch (Exception e) {
       fileRoot = "";
     }

       // Joined with fileRoot to form the default template folder, so fileroot must end with a
       // path separator to form a valid path.
       this.appName = "returnrate/";
   }

}
