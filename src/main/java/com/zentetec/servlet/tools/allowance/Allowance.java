/*
 * Serves an inflation calculator for an allowance amount. Without a step parameter it renders the
 * input template; with one it parses the allowance and year, scales the amount by the ratio of two
 * entries in the yearly index table CPIconst, and renders the results template. A template
 * directory or name taken from the request is used only if it passes the path checks. Each page is
 * produced by filling a cached template with the request's values plus any computed entries.
 */
package com.zentetec.servlet.tools.allowance;

import com.zentetec.servlet.tools.ToolServlet;
import com.zentetec.servlet.tools.util.IOUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Allowance extends ToolServlet {
 protected Hashtable handleScenarios (int resultsMode, Hashtable config, HttpServletRequest request)
 throws Exception {
     return (null);
 }
 protected void initTool (Hashtable config) 
 {
 }
public void service (HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException
 {
    // Any _refresh parameter swaps in a new empty map for cache, the map later passed to
    // getCachedTemplate.
    if (request.getParameter ("_refresh") != null) cache = new Hashtable(10);  
      //Output the page header first
    PrintWriter out = response.getWriter();
    response.setContentType ("text/html");

    String requestErrorPage = request.getParameter ("_errorPage");
    if (requestErrorPage == null) requestErrorPage = defErrorPage;
    String templPath = request.getParameter ("templPath");
    // When fileRoot is null the prefix check compares against "", so any templPath passes that
    // first test.
    String rootPath = (fileRoot == null) ? "" : fileRoot;
    // A requested directory is kept only if it starts with the root and the rest is a relative
    // path with no ".." segment; otherwise the default directory under appId is used.
    if (templPath == null || !templPath.startsWith (rootPath) ||
        !isRelativeTemplatePath (templPath.substring (rootPath.length()))) {
      templPath = fileRoot + appId + "/";
    }

    // The mere presence of step, whatever its value, selects the results page.
    boolean calculate = request.getParameter("step") != null;
   
      //Get the parameters from the request object
    Hashtable config = IOUtils.requestToQueryHash (request);

    //if the user is requesting the first page

    String templName = "";
    if (!calculate) {
      templName = templPath + "allowanceinput.html";
      // Pre-sets mode 2 among the values the input template is filled with.
      config.put ("resultsmode", "2");
    }
    //if the user has submitted the 2nd form, which is to actual convert a value
    else {
    templName = templPath + "allowance.html";
    String result = "";
    boolean ok = true;
    StringBuffer err = new StringBuffer();
    int year = 0;
    double allowance = 0.0;
    int startYear = 1913;
    // One index value per year, where index 0 is startYear and the last entry is what the results
    // call "today"; a year maps to index year - startYear.
    float CPIconst[] = {9.8f,10.0f,10.1f,10.4f,11.7f,14.0f,16.5f,19.3f,19.0f,16.9f,16.8f,17.3f,17.3f,17.9f,17.5f,17.3f,17.1f,17.1f,
                     15.9f,14.3f,12.9f,13.2f,13.6f,13.8f,14.1f,14.2f,14.0f,13.9f,14.1f,15.7f,16.9f,17.4f,17.8f,18.2f,21.5f,23.7f,
                     24.0f,23.5f,25.4f,26.5f,26.6f,26.9f,26.7f,26.8f,27.6f,28.6f,29.0f,29.3f,29.8f,30.0f,30.4f,30.9f,31.2f,31.8f,
                     32.9f,34.1f,35.6f,37.8f,39.8f,41.1f,42.6f,46.6f,52.1f,55.6f,58.5f,62.5f,68.3f,77.8f,87.0f,94.3f,
                     97.8f,101.9f,105.5f,109.6f,111.2f,115.7f,121.1f,127.4f,134.6f,138.1f,142.6f,146.2f,150.3f,154.4f,159.1f,
                     161.6f,164.3f,169.0f,175.1f,177.1f};

    NumberFormat dollar = NumberFormat.getCurrencyInstance();
    NumberFormat decimal = NumberFormat.getInstance();
    decimal.setMaximumFractionDigits (2);
    decimal.setMinimumFractionDigits (2);
   
    //calculate the values submitted by the user
    String tempString;
 // Only the allowance parse is guarded, and an empty value counts as missing rather than invalid.
 try {
      //get the allowance value
      if ((tempString = request.getParameter ("allowance")) != null &&
          !request.getParameter ("allowance").equals("")) {
        allowance = new Float (IOUtils.stripNumString(tempString)).floatValue();
      }
      else {
        err.append ("You didn't specify the allowance.<p>");
        ok = false;
      }
    }
    catch (NumberFormatException nfe) {
      err.append ("You have entered an invalid number for the allowance.<p>");
      ok = false;
    }   
      //get the year
      if ((tempString = request.getParameter ("year")) != null) {
        year = new Integer (tempString).intValue();
      }
      else {
        err.append ("You didn't select a year.<p>");
        ok = false;
      }
      
      // resultsmode picks the scenario; a value other than 1, 2 or 3 leaves result empty and sets
      // no _yearData.
      int scenario = new Integer (request.getParameter ("resultsmode")).intValue();
      // Collected messages go to the error page under _error, and the return skips the template
      // output.
      if (!ok) {
        config.put("_error",err.toString());
        IOUtils.userError (out,config,requestErrorPage,includeRoot);
        return;
      }

      Vector tmpv;
      Hashtable results = null;
      switch (scenario) {
        case 1: { //from year Y to today, with a table of every year
          // Worked example: $5.00 in 1913 uses index 0 (9.8) and the last entry (177.1), giving 5
          // × 177.1 / 9.8 ≈ 90.36.
          result = "The allowance of $" + decimal.format (allowance) + " you received in " + year + " would be worth $" + 
                   decimal.format (((allowance * (CPIconst[CPIconst.length -1] / CPIconst [year - startYear])))) + " today.";
          tmpv = new Vector (25);
          // Rows run forward from the chosen year to the last entry, each scaled against the
          // chosen year, so the first row repeats the entered allowance.
          for (int i = year - startYear; i < CPIconst.length; i++) {
            results = new Hashtable (10);
            results.put ("YEAR", String.valueOf(i+startYear));
            results.put ("CPI", decimal.format (CPIconst[i]));
            results.put ("ALLOWANCE", decimal.format (allowance * (CPIconst[i] / CPIconst[year - startYear])));
            tmpv.add (results);
          }
          config.put ("_yearData",tmpv);
          break;
        }
        case 2: { //from today to year Y
          result = "Accounting for inflation, your child's $" + decimal.format (allowance) + " allowance would have been worth $" +
                   decimal.format (allowance * (CPIconst[year - startYear] / CPIconst[CPIconst.length - 1])) + " in " + year + ".";
          tmpv = new Vector (25);
          // Rows run backward from the last entry down to the chosen year, scaled against the last
          // entry, so the first row again repeats the entered allowance.
          for (int i = CPIconst.length-1; i >= year - startYear; i--) {
            results = new Hashtable (10);
            results.put ("YEAR", String.valueOf(i+startYear));
            results.put ("CPI", decimal.format (CPIconst[i]));
            results.put ("ALLOWANCE", decimal.format (allowance * (CPIconst[i] / CPIconst[CPIconst.length - 1])));
            tmpv.add (results);
          }
          config.put ("_yearData",tmpv);
 
          break;
        }
        case 3: { //from year Y to today
          result = "The allowance of $" + decimal.format (allowance) + " you received in " + year + " would be worth $" +
                   decimal.format (allowance * (CPIconst[CPIconst.length -1] / CPIconst[year - startYear])) + " today.";
          break;
        }

      }
      config.put ("_results",result);

    }

   //If the user has requested a different template another than the default one, use it
   if (request.getParameter ("templName") != null) {
       // A template name that is absolute, holds a colon or percent sign, or contains a ".."
       // segment is ignored and the default template stays.
       if (isRelativeTemplatePath (request.getParameter ("templName"))) {
         templName = templPath + request.getParameter ("templName");
       }
       config.remove ("templName");
   }

   //Fill the template with the collected values and write it out
   try {
      // Template errors are reported inline in the response body instead of propagating to the
      // container.
      out.print (IOUtils.walkStringTemplate (config,IOUtils.getCachedTemplate (cache,templName),"<>",false,includeRoot));
   }catch (MalformedURLException e) {
      out.print ("<h1>Server Error:</h1> MalformedURLException: "+e.getMessage()+". <p>If you see this message, please notify the webmaster.");
   }catch (IOException e) {
       out.print ("<h1>Server Error:</h1> IOException: "+e.getMessage()+". <p>If you see this message, please notify the webmaster.");
   }catch (Exception e) {
       out.print ("<h1>Server Error:</h1> Exception: "+e.getMessage()+". <p>If you see this message, please notify the webmaster.");
   }

 }//end service method

 /**
  * Rejects a leading slash or backslash and any colon or percent sign, then splits on both
  * separator kinds so a ".." segment is refused too; for example "sub/page.html" passes but
  * "a/../b.html" does not.
  */
 private static boolean isRelativeTemplatePath (String p) {
   if (p.startsWith ("/") || p.startsWith ("\\") || p.indexOf (':') >= 0 || p.indexOf ('%') >= 0) return false;
   String[] parts = p.split ("[/\\\\]");
   for (int i = 0; i < parts.length; i++) {
     if (parts[i].equals ("..")) return false;
   }
   return true;
 }
 
}
