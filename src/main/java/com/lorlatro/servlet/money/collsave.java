/*
 * Serves a college savings calculator: it reads cost, duration, ages, rates and existing savings
 * from the request, hands them to CollegeSavingsCalculator, and renders the totals and a per-year
 * table into an HTML template. init reads the file root. doAction, used by both doGet and doPost,
 * gathers parameters into a table, adds overallresults, yearlyresults and error, then passes the
 * table to parseTemplate. The step parameter marks a submitted form; without it, or after any
 * input or calculator error, the input template is shown again with the collected error text.
 */
package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.calculators.CalcUtils;
import com.lorlatro.money.calculators.CalculatorException;
import com.lorlatro.money.calculators.CollegeSavingsCalculator;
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
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Calculates college fund savings plans
 */
public class collsave extends HttpServlet
{

  private Hashtable props;
  /**
   * Set in init from config; doAction prefixes it to appName to locate the default templates.
   */
  private String fileRoot;
  private String appName;

  /** Handle "GET" method requests from HTTP clients */
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    doAction(req,res);
  }


  /** Handle "POST" method requests from HTTP clients */
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    doAction(req,res);
  }


  /** Performs the action of validating data and generating
    * HTML output to the client.
    */
  public void doAction(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {	
    ServletOutputStream os = res.getOutputStream();
    res.setContentType("text/html");

    // Only the presence of step is checked, not its value.
    boolean calculated = req.getParameter("step") != null;

    Properties props = new Properties();

    int curYear = 0;
    int numCY = 0;   // number of years in college
    int curAge = 0;   // current age of child
    int collegeAge = 0;     // age of child when starts college

    double curAnnCost = 0;  // cost in year the calculation is performed
    double costIncr_perc = 0;  // % by which cost increases each year
    double intRate_perc = 0;   // interest return
    double infl_perc = 0;      // rate of inflation

    double initDeposit = 0;

    boolean OK = true;

    StringBuffer errStr = new StringBuffer();
    String errStr2 = "";

    Hashtable query = new Hashtable();
    Enumeration e = req.getParameterNames();

    while (e.hasMoreElements())
    {
	String name = (String) e.nextElement();
	query.put(name, req.getParameter(name));
    }

    String templPath;
    if ((templPath = req.getParameter("templPath")) == null || templPath.equals(""))
    {
	templPath = fileRoot + appName;
    }
    String inputTemplName;
    if ((inputTemplName = req.getParameter("inputTemplName")) == null || inputTemplName.equals(""))
    {
	inputTemplName = "collsaveinput.html"; // default
    }
    String outputTemplName;
    if ((outputTemplName = req.getParameter("outputTemplName")) == null || outputTemplName.equals(""))
    {
	outputTemplName = "collsave.html"; // default
    }
    // When Config.inFolder rejects the requested paths, the folder and both template names all
    // revert to the defaults together.
    if (!Config.inFolder(fileRoot + appName, templPath + inputTemplName, templPath + outputTemplName))
    {
	templPath = fileRoot + appName; inputTemplName = "collsaveinput.html"; outputTemplName = "collsave.html";
    }

        if (calculated)
      {
        try
        {
          Integer ITemp;
          Double DTemp;
          String Stemp;

	  // Date.getYear counts from 1900, so adding 1900 gives the calendar year.
	  curYear = 1900+((new Date()).getYear());

    	  // cost is parsed as an Integer, so a value with a fractional part throws
    	  // NumberFormatException and leads to the invalid-number message.
    	  if (  ((Stemp = req.getParameter("cost")) != null)
	      && !req.getParameter("cost").equals(""))
	  {
	    // errStr2 is set just before each of these parses so the catch below can name the field
	    // being read.
	    errStr2 = " current annual cost";
            ITemp = new Integer(CalcUtils.formatNumericString(Stemp));
	    curAnnCost = ITemp.intValue();
          }
          else
          {
            // A missing required field appends a message and clears OK, but parsing continues, so
            // several missing fields are reported together.
            errStr.append("<font color=red>ERROR: you didn't specify current annual cost<p></font>");
	    OK = false;
          }

    	  if (  ((Stemp = req.getParameter("years")) != null)
	      && !req.getParameter("years").equals(""))
	  {
	    errStr2 = " the number of years in college";
   	    ITemp = new Integer(CalcUtils.formatNumericString(Stemp));
  	    numCY = ITemp.intValue();
	    // A year count below 1 is replaced by 4 rather than rejected.
	    if (numCY < 1)
	      numCY = 4;
          }
          else
          {
            errStr.append("<font color=red>ERROR: you didn't specify number of years in college<p></font>");
	    OK = false;
          }

    	  if (  ((Stemp = req.getParameter("saved")) != null)
	      && !req.getParameter("saved").equals(""))
	  {
	    errStr2 = " the amount you have already saved";
   	    DTemp = new Double(CalcUtils.formatNumericString(Stemp));
  	    initDeposit = DTemp.doubleValue();
          }
          else
	    initDeposit = 0.0;

    	  // These optional fields are parsed only when present; absent ones keep their initial 0.
    	  if (  ((Stemp = req.getParameter("childage")) != null))
   	    curAge = (new Integer(CalcUtils.formatNumericString(Stemp))).intValue();

    	  if (  ((Stemp = req.getParameter("costpct")) != null))
   	    costIncr_perc = (new Double(CalcUtils.formatNumericString(Stemp))).doubleValue();

    	  if (  ((Stemp = req.getParameter("investpct")) != null))
   	    intRate_perc = (new Double(CalcUtils.formatNumericString(Stemp))).doubleValue();

    	  if (  ((Stemp = req.getParameter("raisepct")) != null))
   	    infl_perc = (new Double(CalcUtils.formatNumericString(Stemp))).doubleValue();

    	  if (  ((Stemp = req.getParameter("collegeage")) != null))
   	    collegeAge = (new Integer(CalcUtils.formatNumericString(Stemp))).intValue();
        }
        catch (NumberFormatException ne)
        {
          errStr.append("<font color=red>ERROR: you have entered an invalid number for"+errStr2+"<p></font>");
	  OK = false;
        }

        // Percent inputs are passed to the calculator as fractions, for example a costpct of 5
        // becomes 0.05. calculate is called before any result getter is read.
        if (OK)
        {
          // do the calculation
          CollegeSavingsCalculator csc = new CollegeSavingsCalculator(
	    curYear, numCY, curAge, collegeAge,
	    curAnnCost, (costIncr_perc / 100), (intRate_perc / 100), (infl_perc / 100), initDeposit);

          try
          {

	   csc.calculate();
	  
	  // figure years of college in string
	   String collegeYears = "";
	   // Only a count of exactly 4 is spelled out; other counts are shown as digits.
	   if (csc.getCollegeYears()==4)
	     collegeYears = "Four";
	   else
	     collegeYears = String.valueOf(csc.getCollegeYears());
		

 	  // first deal w/ overall results numbers, intro and calculation

           String overallResults = "";
           String yearlyResults = "";

	   NumberFormat nf = NumberFormat.getInstance();
	   nf.setMaximumFractionDigits(1);

	   // The enrollment year is curYear plus the years until collegeAge; for example, a child of 8
	   // entering at 18 enrolls 10 years after curYear.
	   overallResults += "<p>"+collegeYears+" years at a college that costs $"+nf.format(curAnnCost)+
		" a year in "+curYear+
		" will cost a total of <strong>"+csc.getTotalCostAsString()+
		"</strong> for a student enrolling in "+(curYear+collegeAge - curAge)+
		", assuming college costs increase at the rate of "+nf.format(costIncr_perc)+
		"% a year. Breaking down the cost by year, you will have to pay: "+csc.getAnnualCostsAsString();

	   overallResults += "<p>If you've already saved $"+nf.format(initDeposit)+" and can earn "+
		nf.format(intRate_perc)+"% a year on your savings, ";

	   // When more saving is needed, the monthly figure is the annual savings divided by 12 and
	   // then truncated to long, so 6,000 a year gives 500 a month.
	   if (csc.getNeedToSave())
	   {
              overallResults += "you'll need to put away <strong>$"+nf.format((long)csc.getInitAnnSavings())+
		"</strong> a year -- $"+nf.format((long)(csc.getInitAnnSavings()/12))+
		" per month -- in today's dollars to cover the cost.  See the table below for the exact amount you'll need to save each year, assuming an inflation rate of "+
		nf.format(infl_perc)+"%.";
	   }
	   else
	   {
              overallResults += "you've already socked enough away to cover the cost. The table below shows how your savings -- and college costs -- will grow using your assumptions.";
	   }
	   query.put("overallresults",overallResults);

	   // then deal w/ the detailed table of results

           String ltyellow = "\"#FFFFCC\"";
	   String dkyellow = "\"#FFFF99\"";
	   String color = dkyellow;
	   
	   String closetd = "</FONT></TD>\n";
	   String td;

	   // Each row string is split on spaces and tabs, and its first five tokens become table
	   // cells, so every string must hold at least five tokens; later tokens are ignored. Rows
	   // alternate colour, starting dark yellow at index 0.
	   String str[] = csc.annualDataToStrings();

	   for (int i=0; i<str.length; i++)
	   {

	    if (i%2==0)
              color = dkyellow;
	    else
              color = ltyellow;

	    td = "<TD BGCOLOR="+color+" VALIGN=\"MIDDLE\"><FONT FACE=\"VERDANA,ARIAL,HELVETICA\" SIZE=\"2\">";

            StringTokenizer st = new StringTokenizer(str[i]," \t");

	    yearlyResults += "<tr>"+td+st.nextToken()+closetd+
	        td+st.nextToken()+closetd+
	        td+st.nextToken()+closetd+
	        td+st.nextToken()+closetd+
	        td+st.nextToken()+closetd+
		"</tr>\n";
	   }

            yearlyResults += "<BR>";
	    query.put("yearlyresults",yearlyResults);
          }
          catch (CalculatorException ce)
          {
            // Calculator failures are reported like input errors and send the user back to the
            // input template.
            errStr.append("<font color=red>ERROR: "+ce.getMessage()+"</font><p>");
	    OK = false;
          }
        } // end if OK
      }

      // error is always put, empty on success, so the template placeholder is replaced either way.
      query.put("error",errStr.toString());

      String file = templPath+ "collsave.html"; // default

      // file always ends up as one of the two chosen templates, replacing the collsave.html
      // default above.
      if (calculated && OK)
      {
	file = templPath+outputTemplName;
	query.remove(outputTemplName);
      }
      else
      {
        file = templPath+inputTemplName;
	query.remove(outputTemplName);
      }
      os.print(parseTemplate(query,file,"<>"));

  }

  /** Perform servlet-specific servlet initialization  */
  public void init(ServletConfig sc) throws ServletException
  {
    // Reads fileroot from config and falls back to empty when it is absent or loading throws;
    // appName names the template subfolder that doAction uses to build paths.
    try
    {
	props = Config.getPropertiesFromConfig();
 	fileRoot = (String) props.get("fileroot");
	if(fileRoot==null)
	  fileRoot = "";
    }
    catch (Exception e)
    {
	fileRoot = "";
    }
    appName = "collsave/";
  }

/**
* Take HashTable of variables, an html template name and
* return the parsed template as a string.
*
* @param table Hashtable of template variables and values.
* @param templName template file name.
* @param delims tag delinetors (< & >)
*/

  String parseTemplate(Hashtable table,String templName,String delims)
  {
	  // Paths that begin with http in any letter case are loaded as a URL, others as a file. Any
	  // exception becomes an escaped error page, returned in place of the output, and for
	  // InvocationTargetException the wrapped cause is added.
	  try 
	  {
	    HtmlTemplateParser htp = new HtmlTemplateParser(table,delims);

	    if (templName.toLowerCase().startsWith("http")) 
	    {
	      htp.walk(new URL(templName));
	    }
	    else
	    {
	      htp.walk(templName,true);
	    }
	    return htp.getOutput();
	  }
	  catch (InvocationTargetException ex) 
	  {
		return ("<HTML><BODY>Exception: " +HtmlUtils.escapeHtml(ex.toString())+"<br>" +
			"Exception: "+HtmlUtils.escapeHtml(ex.getTargetException().toString())+". If you see this message, please notify the webmaster.</BODY></HTML>");
	  }
	  catch (Exception ex) 
	  {
		return ("<HTML><BODY>Exception: " +HtmlUtils.escapeHtml(ex.toString())+". If you see this message, please notify the webmaster.</BODY></HTML>");
	  }
  }

}
