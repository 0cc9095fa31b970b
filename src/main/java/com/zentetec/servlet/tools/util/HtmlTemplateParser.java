package com.zentetec.servlet.tools.util;

import com.zentetec.servlet.tools.ToolStyle;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  An HtmlTemplateParser is an object that can walk through an html document,
 *  processing the tags in that document to insert text or do iterative loops, etc.
 *  It works by being given a chunk to process in calls to walk(), and then it keeps
 *  playing back the html that has been given to it as arguments of callback methods
 *  that it calls.  These callback methods handle the HTML tags found appropriately,
 *  usually by merely passing back the same HTML (or inserting some text) so that
 *  results can be retrieved from getOutput().
 *  <br><br>
 *  Note that this class extends HtmlWalker, which is the class that handles the
 *  parsing of the html.  That is, the HtmlWalker handles the actual parsing of the
 *  HTML as it is passed in; this class provides callback methods to the HtmlWalker
 *  that carry out the processing of the HTML and make modifications to the HTML
 *  as necessary.
 *
 *
 *  @see com.zentetec.servlet.tools.util.HtmlWalker
 */

public class HtmlTemplateParser extends HtmlWalker
{
	/**
	 * Every handler that writes output returns early while inSimpleif is true and doSimpleif is
	 * false. The flags are single booleans, so one closing SIMPLEIF clears them whatever was
	 * opened before it.
	 */
	private boolean inSimpleif = false;		// are we inside an IF loop?
	private boolean doSimpleif = false;		// do we process (or ignore) the html we find in the IF loop?
	private boolean parseDefault = false;	// should we perform template substitution outside of tags?
	private boolean inForeach = false;		// are we inside a FOREACH loop?
	private String foreachName = "";		// what's the name of the var we're FOREACHing over?
	private String foreachDelims = "";		// what delimiters are we using for template substitution?
	private String foreachAltColor = "";	// what is the alternating color pattern for this foreach loop?
	private boolean inForm = false;			// are we inside an HTML FORM tag?
	private boolean inSelect = false;		// are we inside an HTML SELECT tag?
	private boolean inOutput = false;		// are we inside a custom OUTPUT tag?
	private boolean gotOption = false;		// have we grabbed an HTML OPTION tag yet in a select loop?
	private String selectName = "";			// name of select loop
	private String defaultDelims = "<>";	// the delimiters we use for template substitution by default
	private String includeRoot = "";		// where do we look for includes?
	private StringBuffer output = new StringBuffer(); // where are we piling our output up?
	public boolean debug = true;
	private Hashtable cgihash = new Hashtable(); // the name-value pairs from the input form/cgi request

	/**
	 *  Creates a new HtmlTemplateParser.  This is the constructor to use if
	 *  defaults will be okay.
	 *
	 *  @param h		name-value pairs to do replaecment from in template
	 */

	public HtmlTemplateParser(Hashtable h)
	{
		super();
		// The caller's table is used as it stands. parseForeach writes an "altcolor" entry into
		// each row table it holds.
		cgihash = h;
	}

	/**
	 *  Creates a new HtmlTemplateParser.
	 *
	 *  @param h				name-value pairs to do replaecment from in template
	 *  @param defaultDelims	what delimiters to use for substitution by default
	 */

	public HtmlTemplateParser(Hashtable h, String defaultDelims)
	{
		super();
		cgihash = h;
		this.defaultDelims = defaultDelims;
	}

	/**
	 *  Creates a new HtmlTemplateParser.  This is the full control constructor.
	 *
	 *  @param h				name-value pairs to do replaecment from in template
	 *  @param defaultDelims	what delimiters to use for substitution by default
	 *  @param parseDefault     should we substitute values for defaultDelims found outside of tags?
	 */

	public HtmlTemplateParser(Hashtable h, String defaultDelims, boolean parseDefault)
	{
		super();
		cgihash = h;
		this.defaultDelims = defaultDelims;
		this.parseDefault = parseDefault;
	}

	public String getIncludeRoot()
	{
		return includeRoot;
	}

	public String getOutput()
	{
		return output.toString();
	}

	/**
	 *  Handles a SGML comment.
	 *
	 *  @param s			the text of the comment
	 */

	public void handleComment(String s)
	{
		if (inSimpleif && !doSimpleif) {
			return;
		}
		output.append("<!--" + s + "-->");
	}

	/**
	 *  Handles text found outside of the recognized tags.
	 *
	 *  @param s			the text to handle
	 */

	public void handleDefault(String s)
	{
		if (inSimpleif && !doSimpleif) {
			return;
		}

		// Chunks shorter than 3 characters are copied before any substitution, so the smallest
		// name that can be substituted is "<x>".
		if (s.length() < 3) {
			output.append(s);
			return;
		}
		// Precedence is FOREACH body, then OUTPUT block, then default substitution.
		if (inForeach == true) {
			parseForeach(s);
			return;
		}
		else if (inOutput) {
			String val = (String)cgihash.get(s.trim());
			if (val == null) {
				val = "";
			}
			output.append(val);
			return;
		}
		else if (parseDefault) {
			parseDefault(s);
			return;
		}
		output.append(s);
	}

	public void handleForeach(Hashtable params)
	{
		if (inSimpleif && !doSimpleif) {
			return;
		}
		foreachName = (String)params.get("name");
		// A FOREACH without a name is ignored, so its body is copied without repetition.
		if (foreachName == null) {
			return;
		}
		foreachName = foreachName.trim();
		foreachDelims = (String)params.get("delimiters");
		if (foreachDelims == null) {
			foreachDelims = defaultDelims;
		}
		foreachAltColor = (String)params.get("altcolor");
		inForeach = true;
	}

	/**
	 *  Handles the HTML FORM tag.
	 *
	 *  @param params		the name-value pairs in the form tag
	 */

	public void handleForm(Hashtable params)
	{
		String s;

		if (inSimpleif && !doSimpleif) {
			return;
		}
		Enumeration attributes = params.keys();

		output.append("<form ");
		if (attributes != null) {
			// Attributes come out in Hashtable order, not template order. value and type are
			// dropped from a form.
			while (attributes.hasMoreElements()) {
				s = (String)attributes.nextElement();
				if ((s.equalsIgnoreCase("value") == false) &&
					(s.equalsIgnoreCase("type") == false))
				{
					output.append(s + "=\"" + params.get(s) + "\" ");
				}
			}
		}
		String actionVal = (String)params.get("action");
		if (actionVal == null) {
			actionVal = (String)params.get("ACTION");
		}
		// The lookup is case-sensitive. A template "Action" attribute is copied by the loop above
		// but still counts as absent, so _action is added too.
		if (actionVal == null) {
			actionVal = (String)cgihash.get("_action");
			if (actionVal != null) {
				output.append(" action=\"" + HtmlUtils.escapeHtml(actionVal) + "\" ");
			}
		}
		output.append(">");
	}

	/**
	 *  Handles the HTML input tag.
	 *
	 *  @param params		the name-value pairs in the input tag
	 */

	public void handleInput(Hashtable params)
	{
		if (inSimpleif && !doSimpleif) {
			return;
		}
		String s;
		Enumeration attributes = params.keys();
		String type = (String)params.get("type");
		if (type == null) {
			System.out.println("BIG PROBLEM! Null pointer in 'handleInput'");
			type = "";
		}
		// A missing type becomes "", which reaches the final branch and copies every attribute.
		type = type.toLowerCase();
		if (type.equals("text") || type.equals("checkbox")) {
			String tagName = (String)params.get("name");
			output.append("<input type=\"" + type + "\" name=\"" + tagName + "\" ");
			boolean checked = false;
			// A request value beats the template value and is escaped, while the template value is
			// written unescaped. A checkbox is CHECKED whenever its name is in the request,
			// whatever the value.
			if (cgihash.containsKey(tagName)) {
				output.append("value=\"" + HtmlUtils.escapeHtml((String)cgihash.get(tagName)) + "\" ");
				checked = true;
			}
			else {
				String val = ((String)params.get("value"));
				if (val == null) {
					val = "";
				}
				output.append("value=\"" + val + "\" ");
			}
			if (attributes != null) {
				while (attributes.hasMoreElements()) {
					s = (String)attributes.nextElement();
					if ((s.equalsIgnoreCase("name") == false) &&
						(s.equalsIgnoreCase("value") == false) &&
						(s.equalsIgnoreCase("type") == false))
					{
						output.append(s + "=\"" + params.get(s) + "\" ");
					}
				}
			}
			if (type.equals("checkbox") && checked == true) {
				output.append(" CHECKED>");
			}
			else {
				output.append(">");
			}
		}
		else if (type.equals("submit")) {
			output.append("<input type=\"submit\" ");
			if (attributes != null) {
				while (attributes.hasMoreElements()) {
					s = (String)attributes.nextElement();
					if (s.equalsIgnoreCase("type") == false) {
						output.append(s + "=\"" + params.get(s) + "\" ");
					}
				}
			}
			output.append(">");
		}
		else if (type.equals("button")) {
			output.append("<input type=\"button\" ");
			if (attributes != null) {
				while (attributes.hasMoreElements()) {
					s = (String)attributes.nextElement();
					if (s.equalsIgnoreCase("type") == false) {
						output.append(s + "=\"" + params.get(s) + "\" ");
					}
				}
			}
			output.append(">");
		}
		else if (type.equals("image")) {
			output.append("<input type=\"image\" ");
			if (attributes != null) {
				while (attributes.hasMoreElements()) {
					s = (String)attributes.nextElement();
					if (s.equalsIgnoreCase("type") == false) {
						output.append(s + "=\"" + params.get(s) + "\" ");
					}
				}
			}
			output.append(">");
		}
		else if (type.equals("radio")) {
			output.append("<input type=\"radio\" ");
			if (attributes != null) {
				while (attributes.hasMoreElements()) {
					s = (String)attributes.nextElement();
					if (s.equalsIgnoreCase("type") == false) {
						output.append(s + "=\"" + params.get(s) + "\" ");
					}
				}
			}
			// A radio button is checked only when the request value for its name equals its own
			// value attribute.
			if (cgihash.containsKey((String)params.get("name"))
				&& (((String)cgihash.get((String)params.get("name"))).equals((String)params.get("value")))) {
				output.append("checked>");
			}
			else {
					output.append(">");
			}
		}
		else if (type.equals("hidden")) {
			// Only name and value are written for hidden inputs; other template attributes are
			// dropped.
			output.append("<input type=\"hidden\" ");
			String name = ((String)params.get("name"));
			String tmplValue = ((String)params.get("value"));
			String cgiValue = ((String)cgihash.get(name));
			String useValue;
			if (cgiValue != null) {
				useValue = HtmlUtils.escapeHtml(cgiValue);
			}
			else {
				useValue = tmplValue;
			}
			if (useValue == null) {
				useValue = "";
			}
			output.append("name=\"" + name + "\" value=\"" + useValue + "\"");
			output.append(">");
		}
		else {
			// any other input is written back as it stands in the template
			output.append("<input ");
			while (attributes.hasMoreElements()) {
				s = (String)attributes.nextElement();
				output.append(s + "=\"" + params.get(s) + "\" ");
			}
			output.append(">");
		}
	}

	/**
	 *  Handles the HTML option tag.
	 *
	 *  @param params		the name-value pairs in the option tag
	 */

	public void handleOption(Hashtable params)
	{
		// selectName comes from the most recent SELECT, so an option is marked selected when the
		// request value under that name equals its value.
		output.append("<option value=\"" + params.get("value") + "\" ");

		if (cgihash.containsKey(selectName) &&
			(((String)cgihash.get(selectName)).equals((String)params.get("value"))))
		{
			output.append("selected>");
		}
		else {
			output.append(">");
		}
	}

	public void handleOutput(Hashtable params)
	{
		if (inSimpleif && !doSimpleif) {
			return;
		}

		String name = (String)params.get("name");
		// Without a name, OUTPUT opens a block in which each text chunk is trimmed and looked up
		// until the closing OUTPUT. With a name, the value is written inline.
		if (name == null) {
			inOutput = true;
			return;
		}
		name = name.trim();
		String val = (String)cgihash.get(name);
		if (val == null) {
			val = "";
		}
		output.append(val);
	}

	/**
	 *  Handles the HTML SELECT tag.
	 *
	 *  @param params		the name-value pairs in the select tag
	 */

	public void handleSelect(Hashtable params)
	{
		if (inSimpleif && !doSimpleif) {
			return;
		}
		String s;

		selectName = (String)params.get("name");
		output.append("<select name=\"" + selectName + "\" ");
		Enumeration attributes = params.keys();
		if (attributes != null) {
			while (attributes.hasMoreElements()) {
				s = (String)attributes.nextElement();
				if (s.equalsIgnoreCase("name") == false) {
					output.append(s + "=\"" + params.get(s) + "\" ");
				}
			}
		}
		output.append(">");
	}

	/**
	 * This ignores the current condition, so a SIMPLEIF inside a suppressed one replaces its
	 * state.
	 */
	public void handleSimpleif(Hashtable params)
	{
		String name = (String)params.get("name");
		if (name == null) {
			return;
		}

		inSimpleif = true;
		doSimpleif = true;

		String valInCgiHash = ((String)cgihash.get(name));
		String valInParams = ((String)params.get("value"));
		if (valInParams == null) {
			valInParams = ((String)params.get("VALUE"));
		}
		// value="UNDEF" shows the body only when the name is absent from the request. A defined
		// but empty value still hides it.
		if ((valInCgiHash == null) &&
			(valInParams != null) &&
			(valInParams.equals("UNDEF")))
		{
			return;
		}
		// Otherwise the body is shown when the request value is non-empty and either no value
		// attribute is given or it matches. Example: value="yes" shows for request "yes" and hides
		// for "no", "" or an absent name.
		if ((valInCgiHash == null
			|| valInCgiHash.equals("")) == false) {
			if ((valInParams != null) &&
				(valInCgiHash == null
				|| valInParams.equals(valInCgiHash) ==
				false)) {
				doSimpleif = false;
			}
		}
		else {
			doSimpleif = false;
		}
	}

	public void handleSlashForeach()
	{
		inForeach = false;
	}

	/**
	 *  Handles the closing HTML FORM tag.
	 */

	public void handleSlashForm()
	{
		if (inSimpleif && !doSimpleif) {
			return;
		}
		output.append("</form>");
	}

	public void handleSlashOutput()
	{
		inOutput = false;
	}

	/**
	 *  Handles the closing HTML SELECT tag.
	 *
	 *  @param params		the name-value pairs in the select tag
	 */

	public void handleSlashSelect(Hashtable params)
	{
		if (inSimpleif && !doSimpleif) {
			return;
		}
		output.append("</select>");
	}

	public void handleSlashSimpleif()
	{
		inSimpleif = false;
		doSimpleif = false;
	}

	/**
	 *  default parsing method
	 */

	public void parseDefault(String s)
	{
		// Any delimiter pair other than "<>" is handled by IOUtils.insertInTemplate.
		if (!defaultDelims.equals("<>")) {
			s = IOUtils.insertInTemplate(cgihash, defaultDelims, s);
			output.append(s);
			return;
		}

		// s must be at least 2 characters; handleDefault only calls this with 3 or more. If the
		// text between the outer braces is itself a key, the whole chunk is replaced. Example:
		// "<total>" with total=5 gives "5".
		String noAngles = s.substring(1, s.length()-1);
		if ((noAngles.indexOf('<') >= 0)
			|| !cgihash.containsKey(noAngles))
		{
			s = HtmlTemplateParser.replaceVarsInAnglBraces(cgihash, s);
		}
		else {
			s = (String)cgihash.get(noAngles);
		}

		output.append(s);
	}

	/**
	 *  foreach parsing method
	 */

	public void parseForeach(String s)
	{
		// Each row is a Hashtable of its own, and the body text is replayed once per row.
		Vector foreachVal = (Vector) cgihash.get(foreachName);
		if (foreachVal == null || foreachVal.size() == 0) {
			return;
		}
		String color1 = "";
		String color2 = "";
		// altcolor is split at the first '|'. Example: "#fff|#eee" gives #fff to rows 0, 2, 4 and
		// #eee to the others. With no '|', or '|' first, both colors are empty.
		if (foreachAltColor != null && foreachAltColor.indexOf('|') > 0) {
			color1 = foreachAltColor.substring(0, foreachAltColor.indexOf('|'));
			color2 = foreachAltColor.substring(foreachAltColor.indexOf('|')+1, foreachAltColor.length());
		}

		StringBuffer sb = new StringBuffer();
		for (int i=0; i < foreachVal.size(); i++) {
					Hashtable hash = (Hashtable)foreachVal.elementAt(i);
					if (i%2 == 0) { // alternating color stuff
						hash.put("altcolor", color1);
					}
					else {
						hash.put("altcolor", color2);
					}
			if (!foreachDelims.equals("<>")) {
				sb.append(IOUtils.insertInTemplate(hash, foreachDelims, s));
			}
			else {
				sb.append(HtmlTemplateParser.replaceVarsInAnglBraces(hash, s));
			}
		}
		output.append(sb.toString());
	}

	public static String replaceVarsInAnglBraces(Hashtable hash, String s)
	{
		// Braces come back as tokens of their own. Example: "a<x>b" with x=1 gives tokens a, <, x,
		// >, b and the result "a1b".
		StringTokenizer strTok = new StringTokenizer(s, "<>", true);
		// Room for about 10% growth from substitution; a 200-character template starts at 220.
		StringBuffer sb = new StringBuffer(s.length() + (int)(.1*s.length()));
		String curTok = "";
		while (strTok.hasMoreTokens()) {
			curTok = strTok.nextToken();
			if (("<>".indexOf(curTok.charAt(0)) < 0) && hash.containsKey(curTok)) {
				// eat the last angle brace, if it exists
				if (sb.length() > 0) {
					// A matched name drops the character just appended, its '<', and skips the
					// next token, its '>'.
					sb.deleteCharAt(sb.length()-1);
				}
				curTok = (String)hash.get(curTok);
				if (strTok.hasMoreTokens()) {
					strTok.nextToken();
				}
			}
			sb.append(curTok);
		}
		return sb.toString();
	}

	public void setIncludeRoot(String s)
	{
		if (s != null) {
			includeRoot = s;
		}
	}

	public void setParseDefault(boolean p)
	{
		parseDefault = p;
	}

	/**
	 *  Begins or continues the walk.
	 *
	 *  @param s				the html to process this walk
	 *  @throws					MalformedHTMLException
	 *  @throws					InvocationTargetException
	 *  @throws					IllegalAccessException
	 */

	public void walk(String s)
		throws MalformedHTMLException, InvocationTargetException, IllegalAccessException
	{
		// The presence of style_refresh with any value reloads styles before this template is
		// processed.
		if (cgihash.containsKey("style_refresh")) {
			ToolStyle.refresh();
		}
		// style_id is preferred over styleId. The template is passed through the style first, so
		// tags it adds are parsed too.
		String styleId = (String)cgihash.get("style_id");
		if (styleId == null) {
			styleId = (String)cgihash.get("styleId");
		}
		super.walk( ToolStyle.instance().processTemplate(s, styleId) );
	}

}
