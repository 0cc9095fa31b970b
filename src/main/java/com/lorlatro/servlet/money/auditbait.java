/*
 * Estimates audit risk from deductions entered on a form: each schedule's expenses are taken as a
 * percentage of its matching income, graded against fixed bands, and the worst grade picks a
 * bottom-line message. init reads the file root once. doAction, reached from both doGet and
 * doPost, copies every request parameter into a table, adds the computed strings under scharesult,
 * schcresult, schfresult, bottomlineresult and error, and fills an HTML template from that table.
 * Without the calced parameter, or when an input is invalid, the input template is shown again;
 * otherwise the output template is.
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
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** This is a class that calculates the chance of an audit based on
* certain amounts that are deducted on a tax return relative to
* certain other amounts.
*
*/
public class auditbait extends HttpServlet
{

  private Hashtable props; 
  /**
   * Base folder read from the fileroot config key; it is empty when the key is missing or config
   * loading throws, so template paths then start with appName alone.
   */
  private String fileRoot;
  private String appName;
  /**
   * Default template names, used when the request names none or when the requested paths fail the
   * folder check.
   */
  static String defInTemplName = "auditbaitinput.html"; 
  static String defOutTemplName = "auditbait.html"; 


  public void init(ServletConfig sc) throws ServletException
  {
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
    // Subfolder under fileRoot that holds this calculator's templates; paths are built as fileRoot
    // + appName + template name.
    appName = "auditbait/";
  }

  /** Handle "GET" method requests from HTTP clients */
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doAction(req, res);
	}
 
  /** Handle "POST" method requests from HTTP clients */
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doAction(req, res);
	}

  public void doAction(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    // Only the presence of calced matters, not its value; without it the input form is rendered
    // and nothing is computed.
    boolean calculated = req.getParameter("calced") != null;
    ServletOutputStream os = res.getOutputStream();
    res.setContentType("text/html");

     boolean OK = true;

     float schA28 = 0;
     float adjGrInc1040 = 0;
     float schC28 = 0;
     float schC7 = 0;
     float schF35 = 0;
     float schF11 = 0;

     float schAPerc, schCPerc, schFPerc;

     NumberFormat nf = NumberFormat.getInstance();
     nf.setMaximumFractionDigits(2);

     String schAResult = "";
     String schCResult = "";
     String schFResult = "";
     String bottomlineResult = "";

     String errorStr = "";

     // All request parameters go into the template table so the page can echo what the user typed;
     // computed keys put later overwrite any parameter of the same name.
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
	 inputTemplName = defInTemplName;
     }

     String outputTemplName;
     if ((outputTemplName = req.getParameter("outputTemplName")) == null || outputTemplName.equals(""))
     {
	 outputTemplName = defOutTemplName;
     }
     // The request may name its own folder and template files, but when Config.inFolder rejects
     // the resulting paths, all three values fall back to the defaults together.
     if (!Config.inFolder(fileRoot + appName, templPath + inputTemplName, templPath + outputTemplName))
     {
	templPath = fileRoot + appName; inputTemplName = defInTemplName; outputTemplName = defOutTemplName;
     }

     String template = templPath + inputTemplName;  // default if not calculated first

     if (calculated)
     {
        try
        {
	  // Blank or missing fields count as 0; the first unparseable field throws, so the remaining
	  // fields are not read, and the message names that field.
	  schA28 = processInput(req.getParameter("scheduleaamt"),"your Schedule A amount from line 28");
	  adjGrInc1040 = processInput(req.getParameter("agi"),"your adjusted gross income from line 38 of form 1040");
	  schC28 = processInput(req.getParameter("schedulecamt"),"your Schedule C expenses amount from line 28");
	  schC7 = processInput(req.getParameter("schedulecinc"),"your Schedule C income amount from line 7");
	  schF35 = processInput(req.getParameter("schedulefamt"),"your Schedule F expenses amount from line 35");
	  schF11 = processInput(req.getParameter("schedulefinc"),"your Schedule F income amount from line 11");

        }
        catch (Exception cex)
        {
          errorStr = "<p><font color=red>ERROR: " + cex.getMessage();
          OK = false;
        }

        if (OK)
        {

	  int alertLevel = 0; // 0 = none
			      // 1 = caution
		              // 2 = audit alert

	 schAPerc = 0;
	 schCPerc = 0;
	 schFPerc = 0;

	 // A percentage is computed only when both amounts are positive; otherwise it stays 0, which
	 // the grading below treats as no result. Example: Schedule A 20,000 against AGI 50,000 gives
	 // 40, which falls in the caution band.
	 if (schA28 > 0 && adjGrInc1040 > 0)
	  schAPerc = (schA28 * 100)/adjGrInc1040;
	 if (schC28 > 0 && schC7 > 0)
	  schCPerc = (schC28 * 100)/schC7;
	 if (schF35 > 0 && schF11 > 0)
	  schFPerc = (schF35 * 100)/schF11;

	 String bottomlineOK = "Although you might still be audited for other reasons -- figures that are just a little <strong>TOO</strong> round, or a sloppily prepared return -- the level of deductions above falls within the bounds of what Dr. Aczel has found to be acceptable to the IRS.<p>";
	 String bottomlineCaution = "Deductions in the range specified above will flag your return for further study, and you're in danger of an audit, according to Dr. Aczel's studies.";
	 String bottomlineAlert = "According to Dr. Aczel, a return whose level of deductions is as high as that specified above is almost certain to be audited.";

	 // Schedule A bands: up to 35 is no problem, above 35 and below 44 is caution, 44 or more is
	 // audit alert. Caution only raises alertLevel and never lowers a 2 set earlier.
	 if (schAPerc == 0)
	  schAResult = "";
	 else
	 if (schAPerc <= 35)
	  schAResult = "Your result "+nf.format(schAPerc)+"% (No problem)";
	 else
	 if (schAPerc < 44)
	 {
	  schAResult = "Your result "+nf.format(schAPerc)+"% (Caution!)";
	  if (alertLevel < 1) alertLevel = 1;
	 }
	 else
         {
	  schAResult = "Your result "+nf.format(schAPerc)+"% (Audit alert!)";
	  alertLevel = 2;
         }
	 query.put("scharesult",schAResult);

	 // Schedule C bands: below 52 is no problem, 52 through 65 is caution, above 65 is audit
	 // alert.
	 if (schCPerc == 0)
	  schCResult = "";
	 else
	 if (schCPerc < 52)
	  schCResult = "Your result "+nf.format(schCPerc)+"% (No problem)";
	 else
	 if (schCPerc <= 65)
	 {
	  schCResult = "Your result "+nf.format(schCPerc)+"% (Caution!)";
	  if (alertLevel < 1) alertLevel = 1;
	 }
	 else
         {
	  schCResult = "Your result "+nf.format(schCPerc)+"% (Audit alert!)";
	  alertLevel = 2;
         }
	 query.put("schcresult",schCResult);

	 // Schedule F bands: below 59 is no problem, 59 through 68 is caution, above 68 is audit
	 // alert.
	 if (schFPerc == 0)
	  schFResult = "";
	 else
	 if (schFPerc < 59)
	  schFResult = "Your result "+nf.format(schFPerc)+"% (No problem)";
	 else
	 if (schFPerc <= 68)
	 {
	  schFResult = "Your result "+nf.format(schFPerc)+"% (Caution!)";
	  if (alertLevel < 1) alertLevel = 1;
	 }
	 else
         {
	  schFResult = "Your result "+nf.format(schFPerc)+"% (Audit alert!)";
	  alertLevel = 2;
         }
	 query.put("schfresult",schFResult);

	 // The highest level reached across the three schedules picks the message; for example, one
	 // caution and one alert give the alert text.
	 switch (alertLevel)
	 {
	  case 0 : bottomlineResult = bottomlineOK;
		   break;
	  case 1 : bottomlineResult = bottomlineCaution;
		   break;
	  case 2 : bottomlineResult = bottomlineAlert;
		   break;
	 } // end switch
         // expenses claimed against zero income always raise an alert
         if ( (schA28 > 0 && adjGrInc1040 == 0) ||
		(schC28 > 0 && schC7 == 0) ||
		(schF35 > 0 && schF11 == 0))
	 {
	  bottomlineResult = bottomlineAlert;
	 }
	 query.put("bottomlineresult",bottomlineResult);
        }  // if ok
     }
     // error is set on every request, empty when nothing failed, so the template placeholder is
     // always replaced.
     query.put("error",errorStr);

     if (calculated && OK)
	  template = templPath + outputTemplName;
      
      try 
	{
	  HtmlTemplateParser htp = new HtmlTemplateParser(query,"<>");

	  // Templates whose path begins with http in any letter case are fetched as a URL; all others
	  // are read by path.
	  if (template.toLowerCase().startsWith("http")) 
	  {
	    htp.walk(new URL(template));
	  }
	  else
	  {
	    htp.walk(template,true);
	  }

	  os.print(htp.getOutput());
	}
	catch (InvocationTargetException ex) 
	{
	  os.print("<HTML><BODY>Exception: " +HtmlUtils.escapeHtml(ex.toString())+"<br>" +
	    "Exception: "+HtmlUtils.escapeHtml(ex.getTargetException().toString()));
	  os.print(". If you see this message, please notify the webmaster.</BODY></HTML>");
	}
	catch (Exception ex) 
	{
	  os.print("<HTML><BODY>Exception: " +HtmlUtils.escapeHtml(ex.toString())+". If you see this message, please notify the webmaster.</BODY></HTML>");
	}
     

  }   // end doAction()

  /**
   * Parses one form amount through CalcUtils.formatNumericString and Float. Null or empty input
   * returns 0. Any parse failure is rethrown as an Exception whose message is built from errStr,
   * and doAction shows that message to the user.
   */
  public float processInput(String str, String errStr) throws Exception
  {
    float res = 0;

    if (str != null && !str.equals(""))
    {
	try
        {
          res = (new Float(CalcUtils.formatNumericString(str))).floatValue();
        }
        catch (Exception cex)
        {
          throw new Exception("Invalid entry for "+errStr+".");
        }
    }
    else
	res = 0; // blank = force to 0

    return res;
  }
  
}  // end class
