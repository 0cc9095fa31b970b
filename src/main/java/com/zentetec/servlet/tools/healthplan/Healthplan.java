/*
 * A servlet that guides a visitor through comparing three health plans across 22 coverage
 * categories, in up to three steps: weighting each category, scoring each plan per category, then
 * showing ranked totals. The request parameters pick the step: no "weighted" gives the weight
 * form, a non-empty "weighted" gives the score form, and a non-empty "calculated" also builds the
 * result cells. Each step writes HTML rows into buffers that are stored in the query hashtable
 * under "weights", "scores" and "result", and IOUtils fills the chosen template from that table.
 * Hidden inputs carry earlier answers from one step to the next, and the inherited template cache
 * is shared across requests.
 */
package com.zentetec.servlet.tools.healthplan;

import com.zentetec.servlet.tools.ToolServlet;
import com.zentetec.servlet.tools.ToolStyle;
import com.zentetec.servlet.tools.util.HtmlUtils;
import com.zentetec.servlet.tools.util.IOUtils;
import com.lorlatro.servlet.money.util.Config;
import com.lorlatro.money.calculators.HealthCategory;
import com.lorlatro.money.calculators.HealthPlan;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A tool servlet whose whole page is built per request in service, so it keeps no state of its own
 * beyond what ToolServlet provides.
 */
public class Healthplan extends ToolServlet {

	/**
	 * Takes nothing from the configuration table.
	 */
	protected void initTool(Hashtable config) {
  }

	/**
	 * Returns null for every index; service never calls it.
	 */
	protected Hashtable handleScenarios(int index, Hashtable ht, HttpServletRequest request) throws Exception {
		return null;
  }

  /**
   * Works out the mode flags first, then fills only the buffers for the active steps. Because the
   * result block runs last, it decides the default template whenever "calculated" is set, and a
   * valid "templName" can still override that choice.
   */
  public void service (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
    String cachedTemplate = null;
    // Replacing the shared cache makes every later template lookup reread its file, for this
    // request and for requests that follow.
    if (request.getParameter("_refresh") != null) cache = new Hashtable(10);


    PrintWriter out = response.getWriter();
    response.setContentType("text/html");
    String errorPage;
		if ((errorPage = request.getParameter("_errorPage")) == null || !Config.inFolder(fileRoot + appId + "/", errorPage)) errorPage = defErrorPage;

    String templPath;
    // A caller's templPath is accepted only if its weight.html would lie inside the application
    // folder. For example, "alt/" is checked as "alt/weight.html". Otherwise the application
    // folder itself is used.
    if ((templPath = request.getParameter("templPath")) == null || !Config.inFolder(fileRoot + appId + "/", templPath + "weight.html")) templPath = fileRoot + appId + "/";

    // convert query parms to hashtable
  	Hashtable ht = IOUtils.requestToQueryHash(request);
    String styleId;
    // style_id is copied into the table so templates can use it. If it is blank, the styleId
    // parameter is tried, and then "default".
    if ((styleId = request.getParameter("style_id")) != null) ht.put("style_id", request.getParameter("style_id"));
		if (styleId == null || styleId.trim().equals("")) styleId = request.getParameter("styleId");
    if (styleId == null || styleId.trim().equals("")) styleId = "default";

  	String lightRowColor = ToolStyle.instance().getProperty(styleId + ".lightRowColor");
  	String darkRowColor = ToolStyle.instance().getProperty(styleId + ".darkRowColor");
  	String headRowColor = ToolStyle.instance().getProperty(styleId + ".headRowColor");
  	String submitRowColor = ToolStyle.instance().getProperty(styleId + ".submitRowColor");
  	// Non-empty colors get a leading '#', so "cccccc" becomes "#cccccc". An empty color stays
  	// empty.
  	if (!lightRowColor.startsWith("#") && !lightRowColor.equals("")) lightRowColor = "#" + lightRowColor;
  	if (!darkRowColor.startsWith("#") && !darkRowColor.equals("")) darkRowColor = "#" + darkRowColor;
  	if (!headRowColor.startsWith("#") && !headRowColor.equals("")) headRowColor = "#" + headRowColor;
  	if (!submitRowColor.startsWith("#") && !submitRowColor.equals("")) submitRowColor = "#" + submitRowColor;


  // default weight of 4 means that each category has a default importance of 4
  String default_weight = "";

	  // Every loop indexes hc, mincov and maxcov up to this count, so it must not exceed their
	  // length of 22.
	  int num_categories = 22; //22 total currently being offered

  //weighted - 0 = weighting, 1 = scoring

	int weighted = 0;


  	String weightTemplate = templPath + "weight.html";
  	String scoreTemplate = templPath + "score.html";
  	String resultTemplate = templPath + "result.html";
    String templAddress = weightTemplate;
  	StringBuffer weights = new StringBuffer();
  	StringBuffer scores = new StringBuffer();
  	StringBuffer score = new StringBuffer();
  	StringBuffer result = new StringBuffer();
  	StringBuffer weight = new StringBuffer();
    //variables for request parameters
    int _weights = 0;
    int _scores = 0;
    int _results = 0;
  	String templName;

  	//health category/subcategory descriptions
  	String g_on = "";
  	String g_name = "name";
  	String s1_on = "";
  	String s1_name = "name";
  	String s2_on = "";
  	String s2_name = "name";


  	// The position of each name is its category index. Form fields "0" to "21" hold the category
  	// ranks, and "hp" + plan + index holds each plan's score.
  	String [] hc = {"Alternative care (acupuncture, etc.)","Diagnostic tests (CAT scan, MRI, X-ray)","Emergency","Extended care","Family planning",
  										"Home health care","Hospice care","Infertility","Mammograms","Maximum lifetime coverage","Mental health (inpatient)",
  										"Mental health (outpatient)","Out-of-network care","Second opinion","Physical exams","Physical therapy (outpatient)",
  										"Pre-existing conditions","Prescription drugs","Substance abuse (inpatient)","Substance abuse (outpatient)",
  										"Surgery/hospitalization","Wellness programs"};

  	// mincov[i] and maxcov[i] describe the same category as hc[i].
  	String [] mincov = {"not covered","copayment for each test","80%","25 days a year and/or $5,000 lifetime","Not covered","Up to 20 visits",
  										"125 days a year with co-pay per","Not covered","Not covered","$500,00 out of network","30 a year or 190 days lifetime",
  										"20 individual visits; 40 group visits a year","Not covered","Not covered","Only those for illness or injury",
  										"20 visits a year","Not covered","$100 deductible for each family member; $300 family maximum",
  										"30 days with 10% co-pay","30 visits a year after meeting $500 deductible","80%","None to speak of"};

  	String [] maxcov = {"discounted rates through in-network providers","100%","100%","120 days a year","100% with co-pay",
  										"Up to 200 visits a year with co-pay","210 days a year with co-pay","Testing and prescriptions covered with co-pay",
  										"100%","Unlimited","Unlimited in a hospital and 60 days a year in a psychiatric hospital","Unlimited coverage",
  										"80%: $500,00 lifetime cap","80%","100% for routine checkups","90 visits a year","Delay of 11 to 24 months from effective date",
  										"$5 co-pay generic; $10 co-pay name brand","Unlimited","Unlimited with co-pay","100%","Discounted rates at health clubs, newsletters, resources"};

  	//create a health cat for each category
  	HealthCategory[] cat = new HealthCategory[num_categories];
  	// Each description joins both limits. Index 2 gives "&#149;Minimum coverage -
  	// 80%<BR>&#149;Maximum coverage - 100%".
  	for (int i=0;i<num_categories;i++)
  	{
  		StringBuffer sb = new StringBuffer();
  		sb.append("&#149;Minimum coverage - ");
  		sb.append(mincov[i] + "<BR>");
  		sb.append("&#149;Maximum coverage - ");
  		sb.append(maxcov[i]);
  		cat[i] = new HealthCategory(i,hc[i],sb.toString());
  	}

  	//create scores table to compare scores of all 3 health plans
  	int[] t = new int[num_categories];

  	String name = "";
  	int scoreLen = 3;
  	String s = "";
    int x = 0;
    int yes = 0;
    int no = 0;
  	int count = 0;

  	// Any non-empty "weighted" value selects scoring mode, whatever its content.
  	if (((s = request.getParameter("weighted")) == null) || request.getParameter("weighted").equals("")) {
  		weighted = 0;
    }
    else {
  		weighted = 1;
    }

  	// Only a non-empty "calculated" sets yes and turns on the result block.
  	if (((s = request.getParameter("calculated")) == null) || request.getParameter("calculated").equals("")) {
  		no = 1;
    }
    else {
  		yes = 1;
    }
    String hp1n = "";
    String hp2n = "";
    String hp3n = "";

  	if ((s = request.getParameter("hp1name")) != null) {
  		hp1n = request.getParameter("hp1name");
    }
  	if ((s = request.getParameter("hp2name")) != null) {
  		hp2n = request.getParameter("hp2name");
    }
  	if ((s = request.getParameter("hp3name")) != null) {
  		hp3n = request.getParameter("hp3name");
    }


// Weighting mode: one row per category with its weight controls.
if (weighted == 0)
  	{
  		templAddress = weightTemplate;

  // set each category's weight
  	for (int i=0;i<num_categories;i++)
  	{
      int rank = 4;
  		// A missing or empty rank defaults to 4. A non-numeric value makes Integer.valueOf throw,
  		// and that exception leaves service, because it is raised outside the try block below.
  		if (((s = request.getParameter(String.valueOf(i))) != null) && !request.getParameter(String.valueOf(i)).equals(""))
  			rank = Integer.valueOf(request.getParameter(String.valueOf(i))).intValue();
  		cat[i].setWeight(rank);
  		weights.append("<tr> <td bgcolor=\"" + darkRowColor + "\" width=\"205\" height=\"8\"><font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"2\"><b><font color=\"#000000\">");
  		weights.append(hc[i]);
  		weights.append("</font></b></font></td> <td width=\"348\" bgcolor=\"" + darkRowColor + "\" height=\"8\"> <font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"2\">\n");
  		weights.append(cat[i].weightRadio());
  		weights.append("</font> </td> </tr>");
  	}
  	Enumeration e = ht.keys();
  	String key = "";
  	String value= "";
    String hy = "";
  	int k = 0;

  	while (e.hasMoreElements()) {

  		key = (String) e.nextElement();
  		// Keys containing "hp", such as plan names and scores from an earlier visit, go back out
  		// as escaped hidden inputs, so they survive another pass through the weight step.
  		if (key.indexOf("hp") != -1) {
  			weights.append("<INPUT TYPE=HIDDEN NAME=\"" + escapeHtml(key) + "\" VALUE=\"" + escapeHtml(request.getParameter(key)) +"\">");
  		}
  	}
} //end if weighted mode

// Scoring mode lists only the categories whose rank was sent and is not "0". count tracks the rows
// written, so t holds the ranks of the shown rows in order.
if (weighted == 1)
  	{
  		//score categories according to ranking in weighting mode
  		templAddress = scoreTemplate;
  		for (int i=0;i<num_categories;i++)
  		{
  			if ((((s = request.getParameter(String.valueOf(i))) != null) && (!request.getParameter(String.valueOf(i)).equals("0"))))
  			{
  					// A non-numeric rank throws NumberFormatException here, which is not caught
  					// inside service.
  					t[count] = new Integer(request.getParameter(String.valueOf(i))).intValue();
  					scores.append("<tr><td height=21 bgcolor=\"" + darkRowColor + "\" width=269><font face=\"Verdana, Arial, Helvetica, sans-serif\"><b><font size=2 color=#000000>\n");
  					scores.append(cat[i].getName());
  					scores.append("</font></b><br><font face=\"Verdana, Arial, Helvetica, sans-serif\" size=2> <font color=#000000>Your rank: <font color=#000000>\n");
  					// Only ranks "1" and "2" get a label. Any other rank, such as the default 4,
  					// prints "Your rank:" with no text after it.
  					if (s.equals("1"))
  					        {
  						scores.append("Somewhat");
  					}
  					else if (s.equals("2"))
  					        {
  						scores.append("Important");
  					}
  					scores.append("</font><p>");
  					scores.append(cat[i].getDescription());
  					scores.append("</font></font></font></td>\n");
  					// Writes one cell per plan (j is 1 to 3), pre-selecting any earlier score.
  					// Plan 2 in category 13 reads "hp213", and a missing value gives 0.
  					for (int j=1;j<4;j++) {
  						int selected = 0;
  						if (((s = request.getParameter("hp" + j + i)) != null))
  						{
  							selected = new Integer(s).intValue();
  						}
  						scores.append("<td height=21 width=90 bgcolor=\"" + darkRowColor + "\">\n");
  						scores.append("<font face=\"Verdana, Arial, Helvetica, sans-serif\" size=\"2\">");
  						scores.append(cat[i].scoreRadio("hp"+j,selected) + "\n");
  						scores.append("</FONT></TD>");
  					}
  					scores.append("</TR>\n");
  					count++;
  			} // end if rank doesn't equal 0
  		} // end for to set up scores radio buttons, boxes
  		Enumeration e = ht.keys();
  		String key = "";
  		String value= "";
  		int k = 0;

  		while (e.hasMoreElements()) {
  			key = (String) e.nextElement();
  			// Control keys are dropped, and keys containing "hp" are skipped because this page
  			// writes its own plan inputs. Everything else, including the category ranks "0" to
  			// "21", is carried forward as hidden fields.
  			if (!key.equalsIgnoreCase("weighted") &&
  					!key.equalsIgnoreCase("calculated") &&
  					!key.equalsIgnoreCase("submit") &&
  					!key.equalsIgnoreCase("templName") &&
  					!key.equalsIgnoreCase("templPath")
  			)

  			{
  				if (key.indexOf("hp") == -1)
  				{
  					scores.append("<INPUT TYPE=HIDDEN NAME=\"" + escapeHtml(key) + "\" VALUE=\"" + escapeHtml(request.getParameter(key)) +"\">");
  				}
  			}
  		}//end while
  	} //end if scoring mode

// Result mode does not depend on the weighted flag, so it runs after the scoring block, and its
// template replaces whichever one was chosen before.
if(yes == 1)
  	{
  		count = 0;
  		templAddress = resultTemplate;
  		HealthPlan[] h = new HealthPlan[3];
  		int[] w = new int[num_categories];
  		for (int i=0;i<num_categories;i++)
  		{
  			// A rank is used as a weight only if it lacks "hp", has at most two characters and
  			// parses. "12" gives 12, while "123" or "ab" leave the weight at 0; a failed parse is
  			// ignored.
  			if (((s = request.getParameter(String.valueOf(i))) != null) && (!request.getParameter(String.valueOf(i)).equals("")))
  			{
  				if (s.indexOf("hp") < 0)
  					if (s.length() <= 2)
  					try{
  					 w[i] = Integer.parseInt(s);
  					} catch (Exception ex) {}
  			}
  		}
  		String tname = "";
  		for (int i=0;i<3;i++)
  		{
  			int j = 0;
  			// Each plan is named "hp1" to "hp3", and the name read back from getName is the
  			// parameter prefix for its scores. For example, "hp1" with category 5 reads "hp15".
  			h[i] = new HealthPlan(hc,num_categories,"hp" + (i+1));
  			tname = h[i].getName();
  			int[] t1 = new int[num_categories];
  			for (int k=0;k<num_categories;k++)
  			{
  				if (((s = request.getParameter(tname+k)) != null) && (!request.getParameter(tname+k).equals("")))
  				{
  						// Scores that are missing or empty stay 0. A non-numeric score throws out
  						// of service.
  						t1[k] = new Integer(request.getParameter(tname+k)).intValue();
  						j++;
  				}
  			}
  			// All three plans are given the same weight array w, so they differ only in their
  			// scores.
  			h[i].setWeights(w);
  			h[i].setScores(t1);
  		}
  		HealthPlan hp1 = h[0];
  		HealthPlan hp2 = h[1];
  		HealthPlan hp3 = h[2];
  		// Each plan's total comes from HealthPlan.calculate on its own scores and weights.
  		int hp1Points = hp1.calculate(hp1.getScores(),hp1.getWeights());
  		int hp2Points = hp2.calculate(hp2.getScores(),hp2.getWeights());
  		int hp3Points = hp3.calculate(hp3.getScores(),hp3.getWeights());
  		String cellStart = "<td height=84 width=88 align=left valign=top><SPAN CLASS=\"toolheadwhite\">";
  		String cellEnd = "</span></td>";
  		String first = cellStart + "First Choice<br>Score: ";
  		String second = cellStart + "Second Choice<br>Score: ";
  		String third = cellStart + "Third Choice<br>Score: ";
  		String tie = cellStart + "Tie<br>Score: ";
  		// Each plan's cell is First if it is strictly above both others, Second if it is strictly
  		// between them, Tie if it equals either, and Third otherwise. For points 10, 10, 5 the
  		// cells read Tie, Tie, Third. For 10, 7, 7 they read First, Tie, Tie. Cells are appended
  		// in plan order 1, 2, 3.
  		if ((hp1Points > hp2Points) && (hp1Points > hp3Points)) result.append(first + hp1Points + cellEnd);
  		else if (((hp1Points > hp2Points) && (hp1Points < hp3Points)) || ((hp1Points < hp2Points) && (hp1Points > hp3Points)))
  													result.append(second+ hp1Points + cellEnd);
  		else if ((hp1Points == hp2Points) || (hp1Points == hp3Points)) result.append(tie + hp1Points + cellEnd);
  		else result.append(third + hp1Points + cellEnd);
  		if ((hp2Points > hp1Points) && (hp2Points > hp3Points)) result.append(first + hp2Points + cellEnd);
  		else if (((hp2Points > hp1Points) && (hp2Points < hp3Points)) || ((hp2Points < hp1Points) && (hp2Points > hp3Points)))
  													result.append(second + hp2Points + cellEnd);
  		else if ((hp2Points == hp1Points) || (hp2Points == hp3Points)) result.append(tie + hp2Points + cellEnd);
  		else result.append(third + hp2Points + cellEnd);
  		if ((hp3Points > hp1Points) && (hp3Points > hp2Points)) result.append(first + hp3Points + cellEnd);
  		else if (((hp3Points > hp1Points) && (hp3Points < hp2Points)) || ((hp3Points < hp1Points) && (hp3Points > hp2Points)))
  													result.append(second + hp3Points + cellEnd);
  		else if ((hp3Points == hp1Points) || (hp3Points == hp2Points)) result.append(tie + hp3Points + cellEnd);
  		else result.append(third + hp3Points + cellEnd);
  	} //end if result mode

  	// All three keys are always stored, with empty strings for steps that did not run, so any
  	// template can reference every placeholder.
  	ht.put("weights",weights.toString());
  	ht.put("scores",scores.toString());
  	ht.put("result",result.toString());

  	// A requested templName overrides the mode's template only when it resolves inside the
  	// application folder. It is then removed from the table so it is not among the template's
  	// values.
  	if (request.getParameter("templName") != null && Config.inFolder(fileRoot + appId + "/", templPath + request.getParameter("templName")))
  		{
  			templAddress = templPath + request.getParameter("templName");
  			ht.remove("templName");
  		}
    try {
  	  // The template text comes through the shared cache. The walk then substitutes the table's
  	  // values, using the includeRoot field.
  	  cachedTemplate = IOUtils.getCachedTemplate(cache, templAddress);

  		out.print(IOUtils.walkStringTemplate(ht,cachedTemplate,"<>",true,includeRoot));
    }
    catch (MalformedURLException me) { out.print("<h1>Server Error:</h1> MalformedURLException: " + HtmlUtils.escapeHtml(me.getMessage()) + ". <p>If you see this message, please notify the webmaster."); }
    catch (IOException ioe) { out.print("<h1>Server Error:</h1> IOException: " + HtmlUtils.escapeHtml(ioe.getMessage()) + ". <p>If you see this message, please notify the webmaster."); }
    catch (Exception e) { out.print("<h1>Server Error:</h1> Exception: " + HtmlUtils.escapeHtml(e.getMessage()) + ". <p>If you see this message, please notify the webmaster."); }

	}

  // escape request text before writing it into an HTML attribute
  private static String escapeHtml(String text) {
    // A null text is returned as the string "null", so a missing parameter appears as that word in
    // the hidden input.
    if (text == null) return String.valueOf(text);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      // Only the five characters that are special in HTML attributes are replaced. For example,
      // a"b becomes a&quot;b, and every other character is copied unchanged.
      switch (ch) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

}
