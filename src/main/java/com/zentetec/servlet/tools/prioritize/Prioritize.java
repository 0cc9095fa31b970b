package com.zentetec.servlet.tools.prioritize;

import com.zentetec.servlet.tools.ToolServlet;
import com.zentetec.servlet.tools.ToolStyle;
import com.zentetec.servlet.tools.util.IOUtils;
import com.lorlatro.servlet.money.util.Config;
import com.lorlatro.money.calculators.CalculatorException;
import com.lorlatro.money.calculators.Goal;
import com.lorlatro.money.calculators.GoalPair;
import com.lorlatro.money.calculators.GoalSet;
import com.lorlatro.money.calculators.Prioritizer;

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

/**
  * Servlet for the Prioritize tool; the form from the introductory
  * page is submitted to it.  It can handle multipage input.
 */
public class Prioritize extends ToolServlet {

    	/**
     	* Handles the multipage goal comparison form.  Step 1 collects the
     	* goals and shows one page of goal pairs to compare, carrying the
     	* choices of earlier pages along as hidden fields.  Step 2 ranks the
     	* goals from all the choices and displays the results.
         */
         public void service(HttpServletRequest request, HttpServletResponse response) throws
                             ServletException,
                             IOException {
         	boolean async = false;

            // Replacing the cache makes the templates be read again on this and later requests.
            if (request.getParameter("_refresh") != null) {
               // refresh the cache
               cache = new Hashtable(10);
            }
      PrintWriter out = response.getWriter();
            response.setContentType("text/html");

      String errorPage = request.getParameter("_errorPage");
      // The error page named in the request is used only if it lies inside this application's
      // folder; otherwise the configured default error page is shown.
      if (errorPage == null || !Config.inFolder(fileRoot + appId + "/", errorPage)) errorPage = defErrorPage;

      String templPath = request.getParameter("templPath");
      // A template path from the request is kept only if its prioritizeinput.html lies inside the
      // application folder; otherwise the application folder itself is the template root.
      if (templPath == null || !Config.inFolder(fileRoot + appId + "/", templPath + "prioritizeinput.html")) templPath = fileRoot + appId + "/";

            // Prepare for walking the template
            Hashtable values = new Hashtable(10);
            String targetAppl = "";

         	Vector goals = new Vector();
         	GoalPair[] pairs = null;
         	Prioritizer prioritizer = null;
         	
         	// Error related variables
         	int pageLength = 10;
         	int choice = 0;
         	boolean valid = true;
         	StringBuffer errMessage = new StringBuffer(); //error in the form of multiple errors, no error is "", 
         	String resultsTable = ""; 
         	String goalForm = ""; 
         	String template = templPath + "prioritizeinput.html"; //default template
         	
         	
         			        
	        //get the style id from the request
			String styleId = request.getParameter("style_id");
			if (styleId != null) {
				values.put("style_id",request.getParameter("style_id"));
			}
			
			//fall back to the old parameter name, then to the default style
			if ((styleId == null) || styleId.trim().equals("")) {	
				styleId = request.getParameter("styleId");		
			}	
			if ((styleId == null) || styleId.trim().equals("")) {	
				styleId = "default";	
			}
	        String lightRowColor = ToolStyle.instance().getProperty(styleId +".lightRowColor");
	        String darkRowColor = ToolStyle.instance().getProperty(styleId +".darkRowColor");	
	        String headRowColor = ToolStyle.instance().getProperty(styleId +".headRowColor");	
	        String submitRowColor = ToolStyle.instance().getProperty(styleId +".submitRowColor");   
		    // Colour values without a leading "#" get one, so "FFFFFF" becomes "#FFFFFF". An empty
		    // value is left empty.
		    if(!lightRowColor.startsWith("#") && !lightRowColor.equals("")) {
		    	lightRowColor = "#" + lightRowColor;
		    }
		    if(!darkRowColor.startsWith("#") && !darkRowColor.equals("")) {
		    	darkRowColor = "#" + darkRowColor;
		    }
		    if(!headRowColor.startsWith("#") && !headRowColor.equals("")) {
		    	headRowColor = "#" + headRowColor;
		    }
		    if(!submitRowColor.startsWith("#") && !submitRowColor.equals("")) {
		    	submitRowColor = "#" + submitRowColor;
		    }
			boolean isFirstPage = true;
	        if(request.getParameter("step") != null) {
	        	isFirstPage = false;
	        }
        	/********************** Step1 ********************************
         	* Step 1 reads the goals and the choices from the previous page,
         	* checks them for errors and writes out the next page of goal pairs.
         	* Choices of earlier pages are carried along as hidden fields.
         	*/
        	if((request.getParameter("step") != null) && (request.getParameter("step").equals("step1"))) {
        		//initialize
				template = templPath + "prioritize1.html";

	         	//Fill in the labels from the form onto our goal list
	         	for(int i=0; i < 15; ++i) {
					// if   there is a param of this name and
					//	  it's not just a zero length string
	         		if(((request.getParameter("goal"+i) != null) &&
							!(request.getParameter("goal"+i).trim().equals("")))) {
						// Only the fields goal0 to goal14 are read, and blank fields are skipped,
						// so there are at most 15 goals.
						goals.addElement(new Goal(i, request.getParameter("goal"+i)));
					}
	         	}

	    		//assure there are actually some goals in there somewhere
	    		if (goals.size() < 2) {
	                    // With fewer than two goals there is nothing to compare, so the error page
	                    // is shown instead.
	                    values.put("_error", "Please specify at least two goals.");
	        			out.print(IOUtils.walkTemplate(values, errorPage, includeRoot));
	                    if (async)
	                    	out.close();
	        			return;
	    		}
	    		
	         	
	    		//number of goal pairs there should be
	         	int totalRequiredNumberOfPairs = goals.size()*(goals.size()-1)/2;
		    	
	    		//the current page user is on
		    	String pageStr = request.getParameter("page");
		    	int page = 0;
		    	if (pageStr != null) {
		    		// A page value that is not numeric throws NumberFormatException here.
		    		page = new Integer(pageStr).intValue();
		    	}
	    		
	    		//figure out the total number of pages
	    		int totalPageNumber = 0;
	    		// This rounds the page count up. 105 pairs at 10 per page need 11 pages, while
	    		// exactly 10 pairs need 1 page.
	    		if (totalRequiredNumberOfPairs%pageLength == 0) {
	    			totalPageNumber = totalRequiredNumberOfPairs/pageLength; //total number of pages
	    		}
	    		else {
	    			totalPageNumber = totalRequiredNumberOfPairs/pageLength + 1; //total number of pages
	    		}
	    		
	    		// Page numbers start at 0, so page 2 shows pairs 20 to 29. The last page can hold
	    		// fewer pairs than this range allows.
	    		int startPairIdx = page*pageLength; //the start pair of this page
	    		int lastPairIdx = startPairIdx + pageLength; //end pair of this page
	    		
	    		GoalPair[] currentPairs = null; //our goalpairs with winners stored into them from the form
	    		int pairsSize = totalRequiredNumberOfPairs;
	    		//The case where we are viewing more than the first page, so we have already received data from the user
	    		if (page != 0) {
	    			// The pair array is sized from the goal count of this request, not from the
	    			// numberofpairs field.
	    			currentPairs = new GoalPair[pairsSize];
		    		for (int i=0; i < currentPairs.length; ++i) {
		    			//retrieve contents from form
		    			int A = new Integer(request.getParameter("pair"+i+"goalA")).intValue();
		    			int B  = new Integer(request.getParameter("pair"+i+"goalB")).intValue();
		    			//check for errors in form
		    			if (request.getParameter("pair"+i+"winner") != null) {
				    		choice = new Integer(request.getParameter("pair"+i+"winner")).intValue();
		    			}
		    			else {
		    				// A missing winner is an error only for pairs of the page just
		    				// submitted. On page 2, pairs 10 to 19 must have a choice, while pairs
		    				// from 20 on have not been shown yet and get 0.
		    				if ((i < startPairIdx)&&(i >= (startPairIdx-pageLength))) {
						    	errMessage.append("Please make a choice between goals \"" + escapeHtml(((Goal) goals.elementAt(A)).getDescription()) + "\" and \"" + escapeHtml(((Goal) goals.elementAt(B)).getDescription()) + "\".<p>");
					    		valid = false;
		    				}
		    				else {
		    					choice = 0;
		    				}
	    				}
						//Add the retrieved elements to currentPairs
	   	    			currentPairs[i] = new GoalPair(A, B, choice);
				    } 
			    	//show the error page if a choice is missing
				    if (!valid) {
                          values.put("_error", errMessage.toString());
        			      out.print(IOUtils.walkTemplate(values, errorPage, includeRoot));
                        if (async)
                            out.close();
                        return;
				    }
	    		} 
	    		//set pairs depending on what the user has submitted
	    		if (page != 0) {
	    			pairs = currentPairs;
	    		}
	    		else {
	    			// On the first page no choices exist yet, so the pair list comes from a
	    			// Prioritizer built with no pairs.
	    			pairs = (new Prioritizer(goals, currentPairs)).getPairs();
	    		}

	    		// The page number is shown starting from 1, although internally it starts from 0.
	    		String pageHeader = "<center>Page " + (page+1) + " of " + totalPageNumber + "</center><p>";

				String goalNumbersString = pageHeader + "<input type=\"hidden\" name=\"" + "numberofgoals" + "\" value=\"" + goals.size() + "\">";

				//Write out the goals as hidden elements, needed to get the data back to the server
				for (int i = 0; i < goals.size(); ++i) {
					goalNumbersString += "<INPUT TYPE=\"hidden\" NAME=\"" + "goal" + i + "\"" + " VALUE" + "=\"" + escapeHtml(((Goal)goals.elementAt(i)).getDescription())+ "\"><p>";
				}
				
				//write needed totals out as hidden fields
				goalNumbersString = goalNumbersString + "<input type=\"hidden\" name=\"" + "numberofpairs" + "\" value=\"" + pairs.length + "\">";
				// The next submit sends back this page number plus one, which moves the form to
				// the following page.
				goalNumbersString = goalNumbersString + "<input type=\"hidden\" name=\"" + "page" + "\" value=\"" + (page + 1) + "\">";
			
          		//create form table and add hidden element rows, button row, and results rows
          		//generate the html
          		String endPairTable = "</TD></TR>";
          		String header = goalNumbersString;
       			String table = header + "<TABLE WIDTH=\"304\" CELLPADDING=\"2\" CELLSPACING=\"2\" BORDER=\"0\">\n"; //starts table
	       	    table = table + "<TR BGCOLOR=\"" + headRowColor + "\"><TD><FONT FACE=\"verdana,Arial,Helvetica\" SIZE=\"2\" COLOR=\"#FFFFFF\"><b> Option A </FONT> </TD> <TD> <FONT FACE=\"verdana,Arial,Helvetica\" SIZE=\"2\" COLOR=\"#FFFFFF\"><b> Option B </FONT> </TD> </TR>\n";
				   
				for (int i = 0 ; i < pairs.length; ++i) {
					String row = ""; 
					String color = "";			
		    		// sets color
        			if ((i % 2) == 0) { 
            			color = "\"" + lightRowColor + "\"";
					} else {
					    color = "\"" + darkRowColor + "\"";
        			}
	                String setColor = "\n<TR BGCOLOR=" + color + "><TD>";
	       			// Every pair, on every page, writes its goalA and goalB as hidden fields, so
	       			// each submit returns the full pair list that later pages rebuild from.
	       			String rowFill = "<input type=\"hidden\" name=\"" + "pair" + i + "goalA" + "\" value=\"" + pairs[i].getGoalA() + "\">\n"; 
    	   			rowFill = rowFill + "<input type=\"hidden\" name=\"" + "pair" + i + "goalB" + "\" value=\"" + pairs[i].getGoalB() + "\">\n";
	       			// earlier pages keep their choice, the current page gets radio buttons
	       			if (i < startPairIdx) {
		       			rowFill = rowFill + "<input type=\"hidden\" name=\"" + "pair" + i + "winner" + "\" value=\"" + pairs[i].getWinner() + "\">\n";
		    		} 
		    		else if ((i < lastPairIdx)) {
	       				// A winner of 1 picks goal A and a winner of 2 picks goal B. A pair with
	       				// no choice yet is stored with 0.
	       				rowFill = rowFill + setColor + "<INPUT TYPE=\"RADIO\" NAME=\"" +  "pair" + i + "winner" + "\" VALUE=\"1\">" + escapeHtml(((Goal) goals.elementAt(pairs[i].getGoalA())).getDescription()) + "\n"; 
	       				rowFill = rowFill + "</TD><TD>" + "<INPUT TYPE=\"RADIO\" NAME=\"" +  "pair" + i + "winner" + "\" VALUE=\"2\">" + "\n" + escapeHtml(((Goal) goals.elementAt(pairs[i].getGoalB())).getDescription()) + "<BR>" + endPairTable;
		    		}	
					//append this row to the table
					table+=rowFill;
				}
            	table+="<TR BGCOLOR=\"" + submitRowColor + "\"><TH COLSPAN=\"2\">";
            	String button;
    			// Only the last page, numbered totalPageNumber-1, switches the hidden step to
    			// step2 so that the ranking is computed.
    			if (page < totalPageNumber-1) {
					button = table + "<input type=\"hidden\" name=\"step\" value=\"step1\">";
                    button += "<BR>&nbsp;&nbsp;&nbsp;<INPUT TYPE=\"submit\" VALUE=\"Continue\">";
                    // The template name is passed on to the page values only while more comparison
                    // pages follow.
                    if ((request.getParameter("templName") != null)) {
                        values.put("templName",request.getParameter("templName"));
                    }
                }
	    		else {
					button = table + "<input type=\"hidden\" name=\"step\" value=\"step2\">";
					button += "<BR>&nbsp;&nbsp;&nbsp;<INPUT TYPE=\"submit\" VALUE=\"Continue\">";
	    		}		    
   				table = button + "</TH></TR>\n";
	            		     	        
	         	goalForm = table; 	
		    }
        	/********************** Step2 ********************************
        	 * The goal pairs choices have been entered, so the data is broken out and sent to prioritizer.
        	 * We then create a table from the result set.
        	 */ 
        	else if((request.getParameter("step") != null) && (request.getParameter("step").equals("step2"))) { 
        		template = templPath + "prioritize2.html";

		    	String numGoalsString = request.getParameter("numberofgoals");
		    	// The goal and pair counts come back from the hidden fields of the last page.
		    	// Missing or non-numeric values throw NumberFormatException.
		    	int numberOfGoals = new Integer(numGoalsString).intValue();

		    	for (int i = 0; i < numberOfGoals ; ++i) {
		    		String currentGoal = request.getParameter("goal"+i);
	    			goals.addElement(new Goal(i, currentGoal));
	    		}	
		    	GoalPair[] currentPairs = null;
		    	String numPairsString = request.getParameter("numberofpairs");
		    	int numberOfPairs = new Integer(numPairsString).intValue();
		    	currentPairs = new GoalPair[numberOfPairs];
		    	for (int i=0; i < currentPairs.length; ++i) {
		    		int A = new Integer(request.getParameter("pair"+i+"goalA")).intValue();
		    		int B  = new Integer(request.getParameter("pair"+i+"goalB")).intValue();
		    		if (request.getParameter("pair"+i+"winner") != null) {
			    		choice = new Integer(request.getParameter("pair"+i+"winner")).intValue();
		    		}
		    		else {
					    // In step 2 every pair must have a winner. Any pair without one stops the
					    // request at the error page.
					    errMessage.append("Please make a choice between goals \"" + escapeHtml(((Goal)goals.elementAt(A)).getDescription()) + "\" and \"" + escapeHtml(((Goal)goals.elementAt(B)).getDescription()) + "\".<p>");
						valid = false;
		    		}
		    		//Add the retrieved elements to pairs
		    		currentPairs[i] = new GoalPair(A, B, choice);
		    	} 
		    	if (!valid) {
		    		//show the error page
                    values.put("_error", errMessage.toString());
        			out.print(IOUtils.walkTemplate(values, errorPage, includeRoot));
                    if (async) {
                        out.close();
                    }
                    return;
		    	}


    	        // Call prioritizer
        	   	prioritizer = new Prioritizer(goals, currentPairs);
            	try {
                	prioritizer.calculate();
            	}
            	catch(CalculatorException e) {
                	// If the calculation fails, only the fatal error is written and no template is
                	// rendered.
                	IOUtils.fatalError(out, e.toString());
                	return;
            	}

            	///////  Unpack result object

            	Vector orderedGoalSets = prioritizer.getRankedGoalSets();
            	
            	String bld = "<FONT FACE=\"verdana,Arial,Helvetica\" SIZE=\"2\"><B>";
            	String blduw = "<FONT COLOR=\"#FFFFFF\" FACE=\"verdana,Arial,Helvetica\" SIZE=\"2\">";
            	String nobld = "</FONT>";
            	String divider = "</td>\n\t<td>";
            	String rowDivider = "</td>\n\t<td>";
            	String linebreak = "</td></tr>\n";
            	String emptySpace = "";
            	resultsTable = resultsTable + "<tr BGCOLOR=\"" + headRowColor + "\"><td COLSPAN=2>" + blduw + "<B>Rank/Item</B>" + nobld + rowDivider + blduw + "<B>Score</B>" + nobld + linebreak; 
            	String tabularDescription = null;
            	NumberFormat formatter = NumberFormat.getInstance();
            	// Scores show at most one decimal in the default locale's format, so 2.46 appears
            	// as "2.5".
            	formatter.setMaximumFractionDigits(1);
            	// k counts goals, not sets, so a tie takes up several ranks. With a two-goal tie
            	// at rank 1, the next set is listed as 3.
            	for (int i = 0, k = 1; i < orderedGoalSets.size(); ++i) {
            		String row = "";
            		String color = "";

            		// sets color
           			if ((i % 2) == 0) { 
            			color = "\"" + lightRowColor + "\"";
					} else {
					    color = "\"" + darkRowColor + "\"";
        			}
					String tempRow = "<tr BGCOLOR=" + color + "><td>";

                    // create our current Goal Set
                    GoalSet currentSet = (GoalSet)orderedGoalSets.elementAt(i);

					// Insert the list number
				    tempRow = tempRow + "<B>" + k + ".</B>";
					tempRow = tempRow + divider;

                    // if this is a tie
                    if (currentSet.getSize() > 1) {
                        tempRow = tempRow + "<U>Tie:<BR></U>";
                    }

				    // List the goals of this set
                    for (int j = 0; j < currentSet.getSize(); j++) {
					    tempRow = tempRow + escapeHtml(currentSet.getDescription(j)) + "<BR>";
                        k++;
                    }
				    
					//append the score
					tempRow+= rowDivider + "<B>" + formatter.format(currentSet.getAdjScore()) + "</B>" + linebreak;					
				    resultsTable+=tempRow;
		    	}
		    
	    		
        	}
        	
        	//Insert results table into template
			values.put("results",resultsTable);    		
        	values.put("goalform", goalForm);
        	values.put("error", errMessage.toString());
        	
	      // A template name from the request replaces the step's template only if the resulting
	      // file lies inside the application folder.
	      if (request.getParameter("templName") != null && Config.inFolder(fileRoot + appId + "/", templPath + request.getParameter("templName"))) {
	        template = templPath + request.getParameter("templName");
	      }
	      try {
			      // Templates are read through the shared cache, so a changed template file shows
			      // up only after a _refresh request.
			      out.print(IOUtils.walkStringTemplate(values, IOUtils.getCachedTemplate(cache, template), includeRoot));
	      } catch (MalformedURLException e) {
            		out.print("<h1>Server Error:</h1> MalformedURLException: " + escapeHtml(e.getMessage()) + ". " +
                                  "<p>If you see this message, please notify the webmaster.");
	      } catch (IOException e) {
            		out.print("<h1>Server Error:</h1> IOException: " + escapeHtml(e.getMessage()) + ". " +
                                  "<p>If you see this message, please notify the webmaster.");
	      } catch (Exception e) {
            		// Exception text is escaped before it is written into the page.
            		out.print("<h1>Server Error:</h1> Exception: " + escapeHtml(e.getMessage()) + ". " +
                                  "<p>If you see this message, please notify the webmaster.");
	      }



          if (async)
              out.close();

    }

    // Escapes text for use in HTML content and attribute values
    private static String escapeHtml(String text) {
        // A null value is returned unchanged.
        if (text == null) {
            return text;
        }
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                // Both kinds of quote are escaped, so the result fits inside double-quoted or
                // single-quoted attribute values.
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    protected void initTool(Hashtable cache) {
    }
    protected Hashtable handleScenarios(int results, Hashtable values, HttpServletRequest request) throws Exception {
		return null;
    }
}
