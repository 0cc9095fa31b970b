/*
 * Serves a budget tool as one HTML form that posts back to itself. On a first request it fills the
 * input template with only the trailing hidden fields and a submit button. On a submission it
 * parses and checks the demographic, income and budget parameters, then builds a BudgetMaker from
 * a data file chosen by those demographics. It applies any per-category amounts the user typed,
 * calculates, and renders the budget as two HTML table fragments plus hidden fields that carry the
 * inputs into the next post. Validation failures render an error page template, server-side
 * exceptions print a short message, and every other outcome is merged into a cached template with
 * the request parameters as the substitution hash.
 */
package com.zentetec.servlet.tools.instantbudget;

import com.zentetec.servlet.tools.ToolServlet;
import com.zentetec.servlet.tools.ToolStyle;
import com.zentetec.servlet.tools.util.HtmlUtils;
import com.zentetec.servlet.tools.util.IOUtils;
import com.lorlatro.servlet.money.util.Config;
import com.lorlatro.money.calculators.BudgetItem;
import com.lorlatro.money.calculators.BudgetMaker;
import com.lorlatro.money.calculators.CalcUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * InstantBudget.java
 * This Servlet accepts user input to be used in calculating an instant budget.
 * The servlet outputs a form which is submitted back to itself.
 *
 */

public class InstantBudget extends ToolServlet {

	/**
	 * handleScenarios
	 * There are no scenarios for instantbudget, so null is returned
	 */
	protected Hashtable handleScenarios(int maxScenarios, Hashtable ovr, HttpServletRequest req) throws Exception {
		return null;
	}

	/**
	 * initTool
	 * Inherited and required, but not used.  Scenarios not used.
	 */
	protected void initTool(Hashtable ovr) {
	}

	/**
	 *
	 * This method outputs the user input form and, once the form
	 * has been submitted, calculates the instant budget for the user.
	 *
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		boolean KILL = false;
		String html;
		// Replacing the cache with an empty table makes the getCachedTemplate call at the end read
		// the template again instead of reusing a stored copy.
		if (req.getParameter("_refresh") != null)
			cache = new Hashtable(10);
		PrintWriter out = res.getWriter();
		res.setContentType("text/html");

		String errorPage = req.getParameter("_errorPage");
		// A requested error page is used only when Config.inFolder accepts it under the
		// application folder fileRoot + appId; otherwise defErrorPage is used.
		if (errorPage == null || !Config.inFolder(fileRoot + appId + "/", errorPage))
			errorPage = defErrorPage;
		String templRoot = req.getParameter("templPath");
		// The template root is tested by checking that its input template, instbudginput.html,
		// lies in the application folder; otherwise the application folder itself is the root.
		if (templRoot == null || !Config.inFolder(fileRoot + appId + "/", templRoot + "instbudginput.html"))
			templRoot = fileRoot + appId + "/";

		// Determine if this is first invocation of tool or user has already submitted form.
		int isSubmitted = 0;
		// The hidden status field written after a calculation also counts as a submission, so a
		// recalculation from the results page goes through the same parsing path.
		if ((req.getParameter("step") != null) || (req.getParameter("status") != null))
			isSubmitted = 1;

		// Gather user's parameters in a Hashtable.
		Hashtable hash = IOUtils.requestToQueryHash(req);

		// The entity id is used in the display for the glossary.
		String id = req.getParameter("_id");
		if (id == null)
			id =  req.getParameter("id");
		String templName =  req.getParameter("templName");
		String glossaryURL;
		if (req.getParameter("glossaryURL") != null)
			glossaryURL =  HtmlUtils.escapeHtml(req.getParameter("glossaryURL").replace("\\", "%5C").replace("'", "%27"));
		else {
			if ((id != null) && ((id.indexOf("ndb") >= 0) || (id.indexOf("ws") >= 0)))
				glossaryURL = "/pf/101/lessons/2/glossary_pop.html";
			else {
				if ((templName != null) && ((templName.indexOf("ndb") >= 0) || (templName.indexOf("ws") >= 0)))
					glossaryURL = "/pf/101/lessons/2/glossary_pop.html";
				else
					glossaryURL =  "/pf/101/lessons/2/glossary_pop.html";
			}
		}

		// Valid input variables for demographic profile.
		int age = 0;                // 0=not specified, 2=age 18-34, 3=age 35-50, 4=age 51-64
		int persons = 0;        // 0=not specified, 1-4  [number of people who live in a household]
		int earners = 0;        // 0=not specified, 1-4  [number of people in household who earn income]
		int ownRent = 0;        // 0=not specified, 1=own, 2=rent
		float income = 0.0F; // 0=not specified, number>0 [household income]
		int incPeriodicity = 0;// 1=Annual, 12=Monthly, 52=Weekly

		int budgType = 0;        // 0=Categories, 1=Detailed
		int budgPeriodicity = 0;// 1=Annual, 12=Monthly, 52=Weekly

		String incomeText = "";// Used internally for number-format exception
		StringBuffer errors = new StringBuffer();
		String field = "";        // Used internally for number-format exception

		int check;
		BudgetMaker bm = null;
		BudgetItem budg[] = null;
		boolean allFieldsCorrect = true;

		// Template to display result.
		String template = templRoot + "instbudginput.html";
		StringBuffer budgetData1 = new StringBuffer();
		StringBuffer budgetData2 = new StringBuffer();


		// Resolve the style id and its row colors.
		String st = req.getParameter("style_id");
		if (st != null)
			hash.put("style_id", req.getParameter("style_id"));
		if ((st == null) || st.trim().equals(""))
			st = req.getParameter("styleId");
		if ((st == null) || st.trim().equals(""))
			st = "default";

		String lrc = ToolStyle.instance().getProperty(st + ".lightRowColor");
		String drc = ToolStyle.instance().getProperty(st + ".darkRowColor");
		String hrc = ToolStyle.instance().getProperty(st + ".headRowColor");
		String src = ToolStyle.instance().getProperty(st + ".submitRowColor");
		// A color from the style properties gets a leading "#" when it lacks one, so "cccccc"
		// becomes "#cccccc"; an empty value is left empty.
		if (!lrc.startsWith("#") && !lrc.equals(""))
			lrc = "#" + lrc;
		if (!drc.startsWith("#") && !drc.equals(""))
			drc = "#" + drc;
		if (!hrc.startsWith("#") && !hrc.equals(""))
			hrc = "#" + hrc;
		if (!src.startsWith("#") && !src.equals(""))
			src = "#" + src;


		// Instant budget calculation.
		if (isSubmitted == 1) {

			// Read the form parameters (input data).
			try {
				// DEMOGRAPHIC PROFILE.
				field = " age";
				// new Integer throws NumberFormatException for a missing (null) parameter as well
				// as for non-numeric text, so an absent field also ends in the catch below.
				age =  (new Integer(req.getParameter("age"))).intValue();
				persons =  (new Integer(req.getParameter("persons"))).intValue();
				earners =  (new Integer(req.getParameter("earners"))).intValue();

				// This check records an error but does not stop parsing, so later errors such as a
				// missing income are reported on the same page.
				if (earners > persons) {
					errors.append("The number of earners cannot exceed the number of people who live in a household.<p>");
					allFieldsCorrect = false;
				}

				ownRent =  (new Integer(req.getParameter("ownrent"))).intValue();
				incPeriodicity =  (new Integer(req.getParameter("incperiodicity"))).intValue();

				// BUDGET INFO.
				field = " persons";
				budgType =  (new Integer(req.getParameter("budgtype"))).intValue();
				budgPeriodicity =  (new Integer(req.getParameter("budgperiodicity"))).intValue();


				// INCOME (must be valid 'float').
				incomeText =  req.getParameter("income");
				if ((incomeText != null) && (!req.getParameter("income").equals(""))) {
					field = " income";
					// The text goes through CalcUtils.formatNumericString before parsing, and the
					// result must parse as a float and be above zero.
					income = (new Float(CalcUtils.formatNumericString(incomeText))).floatValue();
					if (income <= 0) {
						errors.append("Invalid entry. Please enter income greater than zero.<p>");
						allFieldsCorrect = false;
					}

				} else {
					errors.append("You didn't specify your income.<p>");
					allFieldsCorrect = false;
				}

			} catch (NumberFormatException e) {
				// incomeText stays empty unless parsing had already reached the income parameter,
				// so for earlier fields only the field label appears.
				errors.append("You have entered an invalid number for" + field + " " + HtmlUtils.escapeHtml(incomeText) + ".<p>");
				allFieldsCorrect = false;
			}


			if (allFieldsCorrect) {

				// Paths to the budget data files.
				String ibdataPath = fileRoot + appId + "/ibdata";
				// The data file is named by concatenating the four demographic codes, so age 2,
				// persons 3, earners 1 and ownRent 2 select file2312.txt.
				String filePath = ibdataPath + "/file" + age + persons + earners + ownRent + ".txt";
				String templatePath = ibdataPath + "/budgtmpl.txt";

				try {

					//Set up BudgetMaker for calculations.
					bm = new BudgetMaker(age, persons, earners, ownRent, ((income) * incPeriodicity), budgType, budgPeriodicity, templatePath, filePath);
					budg = bm.getBudget();
					for (check = 0; check < budg.length; check++) {

						// In category mode (budgType 0) items below level 1 are skipped here and
						// keep the amounts getBudget returned.
						if ((budgType == 0) && (budg[check].getLevel() > 1))
							continue;

						// Only rows the form shows as editable read a user value, from the
						// parameter "categ" plus the category; a missing or blank value sets the
						// amount to 0, and field is set to the description so a parse error names
						// the category.
						if ((budg[check].isAtFinalLevel()) || ((budgType == 0) && (budg[check].getLevel() == 1))) {
							String tmp = req.getParameter("categ" + budg[check].getCategory());
							if ((tmp != null) && (!(req.getParameter("categ" + budg[check].getCategory())).equals(""))) {
								field = budg[check].getDescription();
								budg[check].setAmount((new Float(CalcUtils.formatNumericString(tmp))).floatValue());
							} else {
								budg[check].setAmount(0.0f);
							}
						} else {
							budg[check].setAmount(0.0f);
						}
					}
				} catch (NumberFormatException e) {
					errors.append("You have entered an invalid number for " + field + ".<p>");
					allFieldsCorrect = false;
				} catch (IOException e) {
					// Data-file or BudgetMaker failures print a message and return before any
					// template is rendered.
					out.print("<h1>Server Error:</h1> IOException: "
							+ e.getMessage()
							+ ". <p>If you see this message, please notify the webmaster.");
					out.close();
					return;
				} catch (Exception e) {
					out.print("<h1>Server Error:</h1> Exception: "
							+ e.getMessage()
							+ ". <p>If you see this message, please notify the webmaster.");
					out.close();
					return;
				}
			}

			// Any validation error renders only the error page, with the collected messages under
			// _error; when this test passes, the try above completed, so bm is set before
			// calculate is called.
			if (!allFieldsCorrect) {
				hash.put("_error", errors.toString());
				out.print(IOUtils.walkTemplate(hash, errorPage, includeRoot));
				if (KILL)
					out.close();
				return;
			}


			// If this statement is reached, no errors have occurred.
			bm.calculate();


			// Determine labels next to age category.
			String ageLabel = "";
			String incPeriodicityLabel = "";
			String budgPeriodicityLabel = "";
			// An age code outside 2 to 4 leaves the label empty; the same holds for unknown
			// periodicity codes in the switches below.
			switch (age) {
				case 2: ageLabel = "18-34";
					break;
				case 3: ageLabel = "35-50";
					break;
				case 4: ageLabel = "51-64";
					break;
			}

			// Persons 4 displays as "4 or more", any earners value other than 1 as "2 or more
			// earners", and any ownRent other than 1 as "rent".
			String personsLabel = String.valueOf(persons);
			if (persons == 4)
				personsLabel = personsLabel + " or more";
			String earnersLabel = "2 or more earners";
			if (earners == 1)
				earnersLabel = "1 earner";
			String ownRentLabel = "rent";
			if (ownRent == 1)
				ownRentLabel = "own";
			switch (incPeriodicity) {
				case 1: incPeriodicityLabel = " a year";
					break;
				case 12: incPeriodicityLabel = " a month";
					break;
				case 52: incPeriodicityLabel = " a week";
					break;
			}
			switch (budgPeriodicity) {
				case 1: budgPeriodicityLabel = "Annual";
					break;
				case 12: budgPeriodicityLabel = "Monthly";
					break;
				case 52: budgPeriodicityLabel = "Weekly";
					break;
			}

			// Income is cast to long before formatting, so 1234.56 is shown truncated as 1,234 in
			// a locale that groups with commas.
			html = "Age: " + ageLabel
				+ " <br><A HREF=\"javascript:openWindowRemote('" + glossaryURL + "#household','remote');\">Household</A> size: " + personsLabel + " person(s), " + earnersLabel + " <BR> Housing: " + ownRentLabel
				+ " <br>Household income: $" + NumberFormat.getInstance().format((long) income) + incPeriodicityLabel + ".";

			hash.put("demogrprofile", html);

			// HTML fragments for the budget table rows.
			String TROHEAD =
			"\n<tr valign=bottom align=center class=\"toolbgcolor\">\n" +
			"<TD align=left><SPAN CLASS=\"tooltext\">";           // Category
			String TROHEAD2 =
			"\n<tr valign=bottom align=center class=\"toolaltbgcolor\">\n" +
			"<TD align=left><SPAN CLASS=\"tooltext\">";           // Category
			String TRMID1 =
			"</SPAN></TD>\n<TD><SPAN CLASS=\"tooltext\">";

			String TRMID2 =
			"</SPAN></TD>\n<TD><SPAN CLASS=\"tooltext\">";
			String TRMID3 =
			"</SPAN></TD>\n<TD><SPAN CLASS=\"tooltext\">";
			String HEAD2 =
			"\n<TD COLSPAN=\"2\"><SPAN CLASS=\"toolhead12\">";
			String HEAD3 =
			"\n<TD COLSPAN=\"3\"><SPAN CLASS=\"toolhead12\">";
			String TROEND =
			"</SPAN></TD></TR>\n";
			String tdEnd =
			"</span></td>";

			String c1 = "";
			String c2a = "";
			String c2b = "";
			String c3a = "";
			String c3b = "";
			String c3c = "";


			// Generate Table Header
			budgetData1.append("<TABLE BORDER=0 CELLPADDING=\"2\" CELLSPACING=\"1\" WIDTH=\"400\" bgcolor=\"#333333\">");

			// The header spans 1 + 2 + 3 columns, matching the six cells written for each budget
			// row below.
			budgetData1.append(
			"\n<tr valign=bottom align=center class=\"toolbgcolor\">\n" +
			"<TD align=left><SPAN CLASS=\"toolhead12\">&#160;</span></td>"
			);
			budgetData1.append(HEAD2
			+ "Spending of <br> people like you" + tdEnd);
			budgetData1.append(HEAD3
			+ "Your own spending<br>" + tdEnd
			+ "</tr>");


			budgetData1.append(TROHEAD2 + "Category" + TRMID1 + budgPeriodicityLabel + "<BR> Amount" + TRMID1 + "% of<BR> income" + TRMID2
			+ budgPeriodicityLabel + "<BR> Amount" + TRMID2
			+ "% of<BR> income"
			+ TRMID2 + "% of<BR> income <BR>+ or -<BR> average" + TROEND);

			// Generate Table1
			int i;
			StringTokenizer st2;
			// The items are split at budg.length / 2 between the two fragments, so with 9 items
			// indices 0 to 3 go to the first table and 4 to 8 to the second.
			for (i = 0; i < (budg.length / 2); i++) {
				// Detailed mode lists every item; category mode lists only items at level 1 or
				// above.
				if ((budgType != 0) || (budg[i].getLevel() <= 1)) {
					st2 = new StringTokenizer(budg[i].toFormatString(), "|");
					String beginTag = "";
					String endTag = "";
					String mode = "\"hidden\"";
					String selected;
					// Editable rows are final-level items in detailed mode or level-1 items in
					// category mode; they get a glossary link and a visible text input whose name
					// matches the parameter read back during the calculation.
					if (((budgType == 1) && (budg[i].isAtFinalLevel())) || (budgType == 0) && (budg[i].getLevel() == 1)) {
						beginTag = "<A HREF=\"javascript:openWindowRemote('" + glossaryURL + "#" + budg[i].getCategory() + "','remote');\">";
						endTag = "</A>";
						mode = "\"text\"";
						selected = "";
					} else {
						// Non-editable rows keep a hidden input and show the amount as formatted
						// text beside it, truncated to a whole number.
						selected = NumberFormat.getInstance().format((long) budg[i].getAmount());
					}

					String space = "";
					// A level-n item is prefixed with n - 1 plus signs, so level 1 gets none,
					// level 2 one and level 3 two.
					if (budg[i].getLevel() != 2) {
						for (int k = 1; k < budg[i].getLevel(); k++)
							space += "+";
					} else {
						space = space + "+";
					}

					String tag = TROHEAD;
					// Row shading alternates on the array index, not on the count of rows actually
					// shown, so skipped items can put two rows of the same shade next to each
					// other.
					if (i % 2 != 0) {
						tag = TROHEAD2;
					}
					// toFormatString must yield at least seven "|" separated tokens, used in
					// order: label, two comparison columns, category suffix for the input name,
					// input value, then the last two columns; fewer tokens throw
					// NoSuchElementException.
					budgetData1.append(tag + space + beginTag + st2.nextToken() + endTag + TRMID1
					+ st2.nextToken() + TRMID2 + st2.nextToken() + TRMID3
					+ "<INPUT type=" + mode + " NAME=\"" + "categ" + st2.nextToken() + "\" VALUE=\"" + st2.nextToken()
					+ "\" MAXLENGTH=7 SIZE=5>" + selected + TRMID3
					+ st2.nextToken() + TRMID3 + st2.nextToken()
					+ TROEND + "\n");

				}

			}

			// Generate Table2
			for (i = (budg.length / 2); i < budg.length; i++) {
				// Same row layout as the first fragment, applied to the second half of the items
				// so the template can place the two halves separately.
				if ((budgType != 0) || (budg[i].getLevel() <= 1)) {
					st2 = new StringTokenizer(budg[i].toFormatString(), "|");
					String beginTag = "";
					String endTag = "";
					String mode = "\"hidden\"";
					String selected = "";
					if (((budgType == 1) && budg[i].isAtFinalLevel()) || ((budgType == 0) && (budg[i].getLevel() == 1))) {
						beginTag = "<A HREF=\"javascript:openWindowRemote('" + glossaryURL + "#" + budg[i].getCategory() + "','remote');\">";
						endTag = "</A>";
						mode = "\"text\"";
					} else {
						// selected starts empty here, so editable rows show only their input box.
						selected = NumberFormat.getInstance().format((long) budg[i].getAmount());
					}

					String space = "";
					if (budg[i].getLevel() != 2) {
						int temp;
						for (temp = 1; temp < budg[i].getLevel(); temp++) {
							space += "+";
						}
					} else
						space = space + "+";

					String tag = TROHEAD;
					if (i % 2 != 0) {
						tag = TROHEAD2;
					}
					budgetData2.append(tag + space + beginTag + st2.nextToken() + endTag + TRMID1 + st2.nextToken() +
					TRMID2 + st2.nextToken() + TRMID3	+ "<INPUT type=" + mode + " NAME=\"" + "categ" + st2.nextToken() + "\" VALUE=\"" + st2.nextToken()	+ "\" MAXLENGTH=7 SIZE=5>" + selected + TRMID3 +
					st2.nextToken() + TRMID3 + st2.nextToken() + TROEND + "\n");
				}
			}


			// Complete construction of Table Data columns
			budgetData2.append("</TABLE><BR>");
			// The footnote is appended whenever results are shown, whether or not any row is
			// marked.
			budgetData2.append("<I>* the number of households sampled in this category for this combination of demographic characteristics is too small for the results to be considered statistically reliable.</I>");
			// Keep the user's inputs in hidden fields for the next submission
			budgetData2.append("<input type=\"hidden\" name=\"status\" value=\"calced\">");
			// These hidden fields repeat the parsed inputs so that the next post, marked by status
			// "calced", recalculates with the same profile and only the edited category amounts
			// change; income keeps its per-period value alongside incperiodicity so annualizing
			// gives the same figure again.
			budgetData2.append("<input type=\"hidden\" name=\"age\" value=\"" + age + "\">");
			budgetData2.append("<input type=\"hidden\" name=\"persons\" value=\"" + persons + "\">");
			budgetData2.append("<input type=\"hidden\" name=\"earners\" value=\"" + earners + "\">");
			budgetData2.append("<input type=\"hidden\" name=\"income\" value=\"" + income + "\">");
			budgetData2.append("<input type=\"hidden\" name=\"ownrent\" value=\"" + ownRent + "\">");
			budgetData2.append("<input type=\"hidden\" name=\"incperiodicity\" value=\"" + incPeriodicity + "\">");
			budgetData2.append("<input type=\"hidden\" name=\"budgtype\" value=\"" + budgType + "\">");
			budgetData2.append("<input type=\"hidden\" name=\"budgperiodicity\" value=\"" + budgPeriodicity + "\">");

		} // End user-submitted form.


		// Finish off table
		if (templName != null && Config.inFolder(fileRoot + appId + "/", templRoot + templName)) {
			// A custom template replaces the default input template only when Config.inFolder
			// accepts it under the application folder.
			template = templRoot + req.getParameter("templName");
			hash.remove("templName");
		}

		// templName and glossaryURL are carried in hidden fields so the next post renders with the
		// same template and glossary; glossaryURL was already escaped when it was resolved.
		if (templName != null)
			budgetData2.append("<input type=\"hidden\" name=\"templName\" value=\"" + HtmlUtils.escapeHtml(templName) + "\">");
		budgetData2.append("<input type=\"hidden\" name=\"glossaryURL\" value=\"" + glossaryURL + "\">");
		// The submit row uses the style's submitRowColor resolved earlier; this and the hidden
		// fields above are appended on first visits too.
		budgetData2.append("<CENTER> <TABLE width=100% bgcolor=\"" + src + "\"> <TR> <TD align=center> <input type=\"submit\" value=\"Analyze\"> </TD> </TR> </TABLE> </CENTER>");

		String budgetDataStr1 = budgetData1.toString();
		String budgetDataStr2 = budgetData2.toString();

		// If user has just submitted the form, output it the same (will self-submit) to allow dynamic table update.
		hash.put("budgetdata", budgetDataStr1);
		// The template reads the first table fragment, the second fragment with its hidden fields,
		// and the error text from these keys along with the original request parameters.
		hash.put("budgetdatab", budgetDataStr2);
		hash.put("error", errors.toString());


		// getCachedTemplate reads the template through the shared cache, and walkStringTemplate
		// substitutes the hash values and resolves includes under includeRoot.
		try {
			// Read and populate the template
			html = IOUtils.walkStringTemplate(hash, IOUtils.getCachedTemplate(cache, template), "<>", true, includeRoot);

			out.print(html);
		} catch (MalformedURLException e) {
			html = "<h1>Server Error:</h1> MalformedURLException: "
			+ e.getMessage()
			+ ". <p>If you see this message, please notify the webmaster.";
			out.print(html);
		} catch (IOException e) {
			html = "<h1>Server Error:</h1> IOException: "
			+ e.getMessage()
			+ ". <p>If you see this message, please notify the webmaster.";
			out.print(html);
		} catch (Exception e) {
			html = "<h1>Server Error:</h1> Exception: "
			+ e.getMessage()
			+ ". <p>If you see this message, please notify the webmaster.";
			out.print(html);
		}
		if (KILL)
			out.close();
	}
}
