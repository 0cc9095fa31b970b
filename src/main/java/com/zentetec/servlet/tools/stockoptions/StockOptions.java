/*
 * Serves a stock options calculator page. Without a "step" parameter it fills the input form
 * template with default dates. With one, it validates every form field, runs StockOptionsCalc and
 * writes the results into a Hashtable that fills the result template. Validation failures are
 * gathered into one message and sent to the error page instead. The results cover three strategies
 * plus a table of after-tax profit across six appreciation rates. Request-supplied template and
 * error paths are used only when Config.inFolder places them under the application folder.
 */
package com.zentetec.servlet.tools.stockoptions;

import com.zentetec.servlet.tools.ToolServlet;
import com.zentetec.servlet.tools.util.HtmlUtils;
import com.zentetec.servlet.tools.util.IOUtils;
import com.lorlatro.servlet.money.util.Config;
import com.lorlatro.money.calculators.CalculatorException;
import com.lorlatro.money.calculators.SOStrategyData;
import com.lorlatro.money.calculators.StockOptionsCalc;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * ----------------------------------------------------------------------------
 *  General Function:
 *  Parses html form
 *  Performs stock options calculations
 *  Displays results using html template
 *
 * ----------------------------------------------------------------------------
 */


public class StockOptions extends ToolServlet {  

	/**
	 * Formats a Date as month/day/year with no zero padding. getMonth counts from 0, hence the +1,
	 * and getYear counts from 1900, hence adding 1900 to get the full year.
	 */
	public String formatDate(Date inDate) {
		return	(inDate.getMonth()+1) + "/" + inDate.getDate() + "/" + (1900+inDate.getYear());												
	}

	protected Hashtable handleScenarios(int calcId, Hashtable params,
			HttpServletRequest request) throws Exception {

		return null;
	}

	protected void initTool(Hashtable config) {

	}


  /**
   * Picks the mode, builds queryHash from the request, adds computed or default values to it, then
   * renders the chosen template from the shared cache.
   */
  public void service (HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException {

		// Any "_refresh" value swaps in an empty cache, so getCachedTemplate below loads the
		// template again for this and later requests.
		if (request.getParameter("_refresh") != null)
			cache = new Hashtable(10);

		PrintWriter out = response.getWriter();
    response.setContentType("text/html");


    // error page default
    String errorPage;
    // A request-supplied error page is kept only if inFolder accepts it under fileRoot + appId;
    // otherwise defErrorPage is used.
    if ((errorPage=request.getParameter("_errorPage"))==null || !Config.inFolder(fileRoot + appId + "/", errorPage))
      errorPage=defErrorPage;

    String templFile;
    // set html template file path
    String templPath;
    // The folder is checked through the input template inside it, so a templPath is kept only when
    // that file path passes inFolder.
    if ((templPath=request.getParameter("templPath"))==null || !Config.inFolder(fileRoot + appId + "/", templPath + "stockoptionsinput.html"))
      templPath=fileRoot + appId + "/";

    boolean recalc=false;
    // Only the presence of "step" matters; even an empty value selects the calculation branch.
    if (request.getParameter("step")!=null)
			recalc=true;

    // need to put all the parameters into a Hashtable
    // and pass it into template parser
    Hashtable queryHash = IOUtils.requestToQueryHash(request);

    // Each field is checked in its own try block so one bad field doesn't stop the rest and the
    // user sees every error at once.
    if (recalc) {			

			// Go through all of the text boxes and combo boxes
			// to check for user input errors

			// numbers
			final int NUM=0;
			// strings
			final int STR=1;
			// dates
			final int DATE=2;

			String dateStr = "";


			boolean valid=true;

			// Collects one HTML fragment per failed field, each ending in "<p>", for the "_error"
			// entry.
			StringBuffer errors = new StringBuffer();

			Date analysisDate=null;
			Date expirDate=null;
			float curvalshare=0.0f,
						curanndiv=0.0f,
						apprecrate=0.0f,
						inctaxrate=0.0f,
						capgainstaxrate=0.0f,
						altinvrate=0.0f;
			long numoptions=0;
			float grantprice=0.0f;
			StockOptionsCalc calc=null;

			// One formatter is shared by all outputs below; its fraction digits are switched
			// between 0 and 2, so the order of those calls decides how each value looks.
			NumberFormat outForm=NumberFormat.getInstance();
			outForm.setMaximumFractionDigits(0);

			// Set before each date check so the catch block can name the field whose parse failed.
			String paramDesc="";
			try {
				paramDesc="the analysis date";
				// A missing or empty date gives a "didn't enter" error. Otherwise new Date(String)
				// parses it, throwing on text it can't read, which lands in the catch.
				if (((dateStr=request.getParameter("analysisdate"))==null) ||
								(request.getParameter("analysisdate").equals(""))) {

					errors.append("You didn't enter ").append(paramDesc).append(".<p>");
					valid=false;
				}
				else {
					// parse date
					analysisDate=new Date(dateStr);
					// put in hashtable
					queryHash.put("analysisdate", formatDate(analysisDate));
				}
			}
			catch (Exception e) {
				errors.append("You used invalid format for ").append(paramDesc).append(".<p>");
				valid=false;
			}

			// Current market value of stock
			try {
				// Any exception from processInputParam is reported with its own message, which is
				// appended as the error text.
				curvalshare=(float) IOUtils.processInputParam
				                     (request.getParameter("curvalpershare"),"current market value of stock per share");
			}
			catch (Exception e) {
				errors.append(e.getMessage()).append("<p>");
				valid=false;
			}

			// stock appreciation rate
			try {
				apprecrate=(float) IOUtils.processInputParam
				                     (request.getParameter("apprecrate"),"stock appreciation rate");
			}
			catch (Exception e) {
				errors.append(e.getMessage()).append("<p>");
				valid=false;
			}

			// current annual dividend per share
			try {
				curanndiv=(float) IOUtils.processInputParam
				                     (request.getParameter("curanndivpershare"),"current annual dividend per share");
			}
			catch (Exception e) {
				errors.append(e.getMessage()).append("<p>");
				valid=false;
			}

			// income tax rate
			try {
				inctaxrate=(float) IOUtils.processInputParam
				                     (request.getParameter("inctaxrate"),"income tax rate");
			}
			catch (Exception e) {
				errors.append(e.getMessage()).append("<p>");
				valid=false;
			}

			// capital gains tax rate
			try {
				capgainstaxrate=(float) IOUtils.processInputParam
				                     (request.getParameter("capgainstaxrate"),"capital gains tax rate");
			}
			catch (Exception e) {
				errors.append(e.getMessage()).append("<p>");
				valid=false;
			}

			// after-tax return rate on an alternative investment
			try {
				altinvrate=(float) IOUtils.processInputParam
				                     (request.getParameter("altinvafttaxrate"),"after tax return rate for an alternative investment");
			}
			catch (Exception e) {
				errors.append(e.getMessage()).append("<p>");
				valid=false;
			}
			
			try {
				paramDesc="the options expiration date";
				if (((dateStr=request.getParameter("expirdate"))==null) ||
								(request.getParameter("expirdate").equals(""))) {

					errors.append("You didn't enter ").append(paramDesc).append(".<p>");
					valid=false;
				}
				else {
					// parse date
					expirDate=new Date(dateStr);
					queryHash.put("expirdate", formatDate(expirDate));
				}
			}
			catch (Exception e) {
				errors.append("You used invalid format for ").append(paramDesc).append(".<p>");
				valid=false;
			}	

			
			// number of options
			try {
				// The cast to long drops any fractional part, so 10.9 options become 10.
				numoptions=(long) IOUtils.processInputParam
				                     (request.getParameter("numoptions"),"number of options");
			}
			catch (Exception e) {
				errors.append(e.getMessage()).append("<p>");
				valid=false;
			}

			// grant price per share
			try {
				grantprice=(float) IOUtils.processInputParam
				                     (request.getParameter("grantpricepershare"),"grant price per share");
			}
			catch (Exception e) {
				errors.append(e.getMessage()).append("<p>");
				valid=false;
			}

			// do calculations here
			if (valid==true) {
				try {					
					// Runs only when every field passed. The constructor can still reject the
					// values with a CalculatorException, whose message joins the other errors.
					calc = new StockOptionsCalc(analysisDate, null, 
																			expirDate, curvalshare,
																			curanndiv, apprecrate,
																			inctaxrate, capgainstaxrate,
																			altinvrate, numoptions,
																			grantprice);
				}
				catch (CalculatorException e) {
					errors.append(e.getMessage()).append("<p>");
					valid=false;
				}
			}			

			
			// On any error the accumulated text goes into "_error", the error page is written, and
			// the method returns before any template work.
			if (valid==false) {
				// error
				queryHash.put("_error", errors.toString());
        IOUtils.userError(out, queryHash, errorPage, includeRoot);
        return;
	    }

			// no error
			templFile=templPath + "stockoptions.html";
			// the result page shows the figures as they were entered: as text
			String[] entered = {"numoptions", "grantpricepershare", "curvalpershare", "analysisdate", "expirdate"};
			// These entries are echoed on the result page, so they are HTML-escaped. The two dates
			// were already rewritten by formatDate, and absent keys are skipped.
			for (int i = 0; i < entered.length; i++) {
				if (queryHash.get(entered[i]) != null)
					queryHash.put(entered[i], HtmlUtils.escapeHtml((String) queryHash.get(entered[i])));
			}


			// do all the computations and populate arrays
			
			SOStrategyData strats[] = new SOStrategyData[3];
			
			// calculate must run before the strategy getters. Index order fixes which strategy the
			// template sees as strat1, strat2 and strat3.
			calc.calculate();
			
			strats[0] = calc.getExHoldStrategy();
			strats[1] = calc.getDeferExStrategy();
			strats[2] = calc.getExSellStrategy();
			
			// put comparison results into named variables afttaxprofit1-3
			queryHash.put("afttaxprofit1", outForm.format(Math.round(strats[0].aftTaxProfit)));
			queryHash.put("afttaxprofit2", outForm.format(Math.round(strats[1].aftTaxProfit)));
			queryHash.put("afttaxprofit3", outForm.format(Math.round(strats[2].aftTaxProfit)));
			
			
			// For each strategy i, keys are built as "strat" + (i+1) + "_" + field, so index 0
			// fills strat1_* keys.
			for (int i=0; i<strats.length; i++) {
				// Per-share market values show up to two decimals; 295 resets to zero decimals for
				// the whole-unit totals that follow.
				outForm.setMaximumFractionDigits(2);
				queryHash.put(
					"strat" + (i+1) + "_shfmvatex",
					outForm.format(strats[i].shFMVAtEx));
					
				queryHash.put(
					"strat" + (i+1) + "_shfmvatsale",
					outForm.format(strats[i].shFMVAtSale));
					
				outForm.setMaximumFractionDigits(0);	
						
				queryHash.put(
					"strat" + (i+1) + "_exdate",
					formatDate(strats[i].exDate));
					
				queryHash.put(
					"strat" + (i+1) + "_saledate",
					formatDate(strats[i].saleDate));
					
				queryHash.put(
					"strat" + (i+1) + "_totalfmvatex",
   	        outForm.format(Math.round(strats[i].totalFMVAtEx)));
   	         	         	         	         	         	         
      	queryHash.put(
					"strat" + (i+1) + "_incomeatex",
					outForm.format(Math.round(strats[i].incomeAtEx)));
					
				// Tax and cost figures pass through Math.abs, so the page shows their size
				// whatever sign the calculator gives them.
				queryHash.put(
					"strat" + (i+1) + "_taxdueatex",
					outForm.format(Math.abs(Math.round(strats[i].taxDueAtEx))));
					
				queryHash.put(
					"strat" + (i+1) + "_grossproceeds",
					outForm.format(Math.round(strats[i].grossProceeds)));
					
				queryHash.put(
					"strat" + (i+1) + "_taxbasis",
					outForm.format(Math.abs(Math.round(strats[i].taxBasis))));
					
				queryHash.put(
					"strat" + (i+1) + "_taxableincome",
					outForm.format(Math.round(strats[i].taxableIncome)));
					
				queryHash.put(
					"strat" + (i+1) + "_taxdueatsale",
					outForm.format(Math.abs(Math.round(strats[i].taxDueAtSale))));
					
				queryHash.put(
					"strat" + (i+1) + "_netproceeds",
					outForm.format(Math.round(strats[i].netProceeds)));
					
				queryHash.put(
					"strat" + (i+1) + "_costofpayinggrantprice",
					outForm.format(Math.abs(Math.round(strats[i].costOfPayingGrantPrice))));
					
				queryHash.put(
					"strat" + (i+1) + "_costofpayingtaxatex",
					outForm.format(Math.abs(Math.round(strats[i].costOfPayingTaxAtEx))));
					
				queryHash.put(
					"strat" + (i+1) + "_totalcostofex",
					outForm.format(Math.abs(Math.round(strats[i].totalCostOfEx))));
					
				queryHash.put(
					"strat" + (i+1) + "_divfromextosale",
					outForm.format(Math.round(strats[i].divFromExToSale)));						

				queryHash.put(
					"strat" + (i+1) + "_afttaxearnnetproceeds",
					outForm.format(Math.round(strats[i].aftTaxEarnNetProceeds)));						
					
				queryHash.put(
					"strat" + (i+1) + "_afttaxprofit",
					outForm.format(Math.round(strats[i].aftTaxProfit)));
			}
						
			// Strategy 1 alone gets an opportunity cost, the magnitude of its grant price cost
			// plus its tax-at-exercise cost.
			queryHash.put("strat1_opportunitycost",
					outForm.format(Math.abs(Math.round(strats[0].costOfPayingGrantPrice + 
																						 strats[0].costOfPayingTaxAtEx))));
					
			// Float price times long count; 1000 options at a grant price of 12.5 give "12,500".
			queryHash.put("totalgrantprice",
					outForm.format(Math.round(grantprice*numoptions)));
			
			outForm.setMaximumFractionDigits(2);
			        
      // Reruns the calculator at rates -5, 0, 5, 10, 15 and 20 for j = 1 to 6. The "+1"
      // concatenates, giving keys such as rate1_afttaxprofit1. The strategy values for the main
      // results were already stored, so reusing strats here does not change them, but calc keeps
      // the last rate set.
      float currentRate = -5.0f;
      for (int j=1; j<=6; j++) {

      	calc.setApprecRatePerc(currentRate);
      	
      	calc.calculate();
      	
      	strats[0] = calc.getExHoldStrategy();
      	strats[1] = calc.getDeferExStrategy();
      	strats[2] = calc.getExSellStrategy();
      
        //set variables
        
    queryHash.put("rate"+j+"_afttaxprofit"+1,
      outForm.format(Math.round(strats[0].aftTaxProfit)));
    queryHash.put("rate"+j+"_afttaxprofit"+2,
      outForm.format(Math.round(strats[1].aftTaxProfit)));
    queryHash.put("rate"+j+"_afttaxprofit"+3,
      outForm.format(Math.round(strats[2].aftTaxProfit)));
        
        currentRate+=5;
      }
        
		}
    else {
      // display input form
      templFile=templPath + "stockoptionsinput.html";
                    
      // The input form defaults to today for the analysis date and to the same day five years
      // later for expiration.
      Date thedate = new Date();
          
    	queryHash.put("analysisdate", formatDate(thedate));
    	thedate.setYear(thedate.getYear()+5);
    	queryHash.put("expirdate", formatDate(thedate));      
    }
    
    
    // A templName overrides either mode's template only if the combined path passes inFolder. The
    // entry is then dropped from queryHash so it is not handed to the template parser as a value.
    if (request.getParameter("templName")!=null && Config.inFolder(fileRoot + appId + "/", templPath + request.getParameter("templName"))) {
	    templFile=templPath + request.getParameter("templName");
      queryHash.remove("templName");
	  }

    try {
	    // The template text is fetched from the cache by its full path and filled from queryHash
	    // in one pass.
	    out.print(IOUtils.walkStringTemplate(queryHash,  
																	IOUtils.getCachedTemplate(cache, templFile), "<>", true, includeRoot));
    }
    catch (MalformedURLException e) {
	    // Failures while loading or filling the template are reported inline as an HTML message,
	    // with the exception text escaped.
	    out.print(
	      "<h1>Server Error:</h1> MalformedURLException: " + HtmlUtils.escapeHtml(e.getMessage()) + ". <p>If you see this message, please notify the webmaster.");
    }
    catch (IOException e) {
	    out.print(
	      "<h1>Server Error:</h1> IOException: " + HtmlUtils.escapeHtml(e.getMessage()) + ". <p>If you see this message, please notify the webmaster.");
    }
		catch (Exception e) {
	    out.print(
	      "<h1>Server Error:</h1> Exception: " + HtmlUtils.escapeHtml(e.getMessage()) + ". <p>If you see this message, please notify the webmaster.");
    }
  }
  
}
