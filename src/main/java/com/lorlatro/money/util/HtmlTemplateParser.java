/*
 * Rebuilds an HTML template into an output buffer, filling form controls and placeholders from a
 * table of request values. walk first runs the text through ToolStyle with a style id taken from
 * that table, then hands it to HtmlWalker. HtmlWalker calls the public handle methods here by tag
 * name in document order and passes the text between tags to handleDefault. Each handler appends
 * regenerated markup to the shared output buffer. handleSelect records the select name that later
 * handleOption calls compare against, so an option's selected state depends on the most recent
 * select.
 */
package com.lorlatro.money.util;

import com.zentetec.servlet.tools.ToolStyle;
import com.zentetec.servlet.tools.util.HtmlUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class HtmlTemplateParser extends HtmlWalker {

    private boolean inForm = false;
    private boolean inSelect = false;
    private boolean gotOption = false;
    private String selectName = "";
    private String offerName = "";
    /**
     * The two-character "<>" selects the built-in placeholder substitution in handleDefault; any
     * other value sends the text to IOUtils.insertInTemplate.
     */
    private String delimiters	= "<>";
    /**
     * No shown code resets this buffer, so walking twice with one parser appends to the earlier
     * output.
     */
    private StringBuffer output;
    public boolean debug;
    /**
     * Request values keyed by field or placeholder name; they override template defaults and
     * decide checked and selected states.
     */
    private Hashtable cgihash = new Hashtable();
    private Hashtable attributes = new Hashtable();

    public HtmlTemplateParser(Hashtable h) {
	this.output = new StringBuffer();
	this.debug = true;
	this.cgihash = h;

	// A refresh or _refresh key clears the static HtmlWalker cache, which every walker instance
	// shares.
	if (h.containsKey("refresh") || h.containsKey("_refresh")) { HtmlWalker.emptyCache(); }
    }

    public HtmlTemplateParser(Hashtable h, String delimiters) {
	this.output = new StringBuffer();
	this.debug = true;
	this.cgihash = h;
	this.delimiters = delimiters;

	if (h.containsKey("refresh") || h.containsKey("_refresh")) { HtmlWalker.emptyCache(); }
    }


    public String getOutput() { return this.output.toString(); }

    public void handleComment(String s) {

	// The walker passes only the text between the comment markers, so the markers are put back
	// around it.
	output.append("<!--" + s + "-->");

    }


    public void handleDefault(String s) {

	// Text under three characters cannot hold a key between two delimiters, so it is copied
	// unchanged.
	if (s.length() < 3) {
	    this.output.append(s);
	    return;
	}

	if (delimiters.equals("<>")) {

	    // Drops the first and last characters without checking them; if the rest is a key and
	    // holds no '<', the whole run becomes that key's value.
	    String noAngles = s.substring(1, s.length()-1);

	    if (noAngles.indexOf('<') >= 0 || !cgihash.containsKey(noAngles)) {

		// With name mapped to Bob, "a <name> b" splits into "a ", "<", "name", ">", " b". The
		// delimiters are copied, but on "name" the trailing '<' is removed from sb, "Bob" is
		// appended and the following '>' is consumed, giving "a Bob b".
		StringTokenizer strTok = new StringTokenizer(s, "<>", true);
		StringBuffer sb = new StringBuffer();

		String curTok = "";
		while (strTok.hasMoreTokens()) {
		    curTok = strTok.nextToken();

		    if ("<>".indexOf(curTok.charAt(0)) >= 0 ) {
			// do nothin'
		    }

		    else if (cgihash.containsKey(curTok)) {

			if (sb.length() > 0) { sb.deleteCharAt(sb.length()-1); }

			curTok = (String)cgihash.get(curTok);

			if (strTok.hasMoreTokens()) { strTok.nextToken(); }
		    }
		    sb.append(curTok);
		}

		s = sb.toString();
	    } else {
		s = (String)cgihash.get(noAngles);
	    }

	} else {
	    s = IOUtils.insertInTemplate(cgihash, delimiters, s);
	}

	this.output.append(s);

    }


    public void handleForm(Hashtable params) {

	String s,u;
	Enumeration atts = params.keys();
	u = (String)params.get("action");

	// Set only when the action contains "subs"; handleSlashForm clears it again.
	this.inForm = (u != null && u.indexOf("subs") != -1);

	output.append("<form ");

	if( atts != null) {
	    while (atts.hasMoreElements()) {
		s = (String)atts.nextElement();

		// value and type are dropped; the other attributes come out in the Hashtable's key order,
		// not the template's.
		if (s.equalsIgnoreCase("value")) {} // NOP
		else if (s.equalsIgnoreCase("type")) {} // NOP

		else output.append(s + "=\"" + params.get(s) + "\" ");
	    }
	}

	output.append(">");

    }

    public void handleInput(Hashtable params) {

	Enumeration atts;
	atts = params.keys();
	String tagType = (String)params.get("type");

	if (tagType == null) {System.out.println("BIG PROBLEM! Null pointer in 'handleInput'");}
	tagType = tagType.toLowerCase();
	if (tagType.equals("text") || tagType.equals("checkbox")) {

	    String tagName = (String)params.get("name");

	    output.append("<input type=\"" + tagType + "\" name=\"" + tagName + "\" ");

	    boolean chkbxChecked = false;
	    // A request value replaces the template default, HTML-escaped; for a checkbox, the mere
	    // presence of its name marks it CHECKED, whatever the value.
	    if (cgihash.containsKey(tagName)) {
		output.append("value=\"" + HtmlUtils.escapeHtml((String)cgihash.get(tagName)) + "\" ");
		chkbxChecked = true;
	    } else {
		String defVal = (String)params.get("value");
		if (defVal == null) { defVal = "";}
		output.append("value=\"" + defVal + "\" ");
	    }

	    if (atts != null) {
		String s;
		while (atts.hasMoreElements()) {
		    s = (String)atts.nextElement();

		    // name, value and type were already written above, so they are skipped here.
		    if (s.equalsIgnoreCase("name")) {} // NOP
		    else if (s.equalsIgnoreCase("value")) {} // NOP
		    else if (s.equalsIgnoreCase("type")) {} // NOP
		    else output.append(s + "=\"" + params.get(s) + "\" ");
		}
	    }

	    if (tagType.equals("checkbox") && chkbxChecked) { output.append(" CHECKED>"); }
	    else { output.append(">"); }

	} else if (tagType.equals("submit")) {

	    output.append("<input type=\"submit\" "); // ... "name=\"submit\" ... "value=\"Continue...\" ...>
	    String s;
	    if (atts != null) {
		while (atts.hasMoreElements()) {
		    s = (String)atts.nextElement();

		    if (s.equalsIgnoreCase("type")) {} // NOP
		    else output.append(s + "=\"" + params.get(s) + "\" ");
		}
	    }

	    output.append(">");

	} else if (tagType.equals("button")) {

	    output.append("<input type=\"button\" "); // ... "name=\"submit\" ... "value=\"Continue...\" ...>
	    String s;
	    if (atts != null) {
		while (atts.hasMoreElements()) {
		    s = (String)atts.nextElement();

		    if (s.equalsIgnoreCase("type")) {} // NOP
		    else output.append(s + "=\"" + params.get(s) + "\" ");
		}
	    }

	    output.append(">");

	} else if (tagType.equals("image")) {
	    output.append("<input type=\"image\" "); // ... "name=\"submit\" ... "value=\"Continue...\" ...>
	    String s;
	    if (atts != null) {
		while (atts.hasMoreElements()) {
		    s = (String)atts.nextElement();

		    if (s.equalsIgnoreCase("type")) {} // NOP
		    else output.append(s + "=\"" + params.get(s) + "\" ");
		}
	    }
	    output.append(">");

	} else if (tagType.equals("radio")) {

	    output.append("<input type=\"radio\" ");
	    String s;
	    if (atts != null) {
		while (atts.hasMoreElements()) {
		    s = (String)atts.nextElement();

		    if (s.equalsIgnoreCase("type")) {} // NOP
		    else output.append(s + "=\"" + params.get(s) + "\" ");
		}
	    }

	    // Checked only when the request value for this name equals this button's value attribute,
	    // so color=red checks the button with value red and not the one with value blue.
	    if ( cgihash.containsKey( ((String)params.get("name")) )) {

		if (((String)cgihash.get(((String)params.get("name")))).equals(((String)params.get("value")))) {
		    output.append("checked>");
		} else { output.append(">"); }

	    } else { output.append(">"); }

	} else if (tagType.equals("hidden")) {
	    output.append("<input type=\"hidden\" ");

	    String name  = (String)params.get("name");
	    String tmplValue	= (String)params.get("value");
	    String cgiValue     = (String)cgihash.get(name);
	    // An escaped request value wins over the template value; no other attributes of a hidden
	    // input are written.
	    String useValue	= (cgiValue!=null)?HtmlUtils.escapeHtml(cgiValue):tmplValue;
	    output.append("name=\"" + name + "\" value=\"" + useValue + "\"");

	    output.append(">");

	}

    }

    public void handleOption(Hashtable params) {

	output.append("<option value=\"" + params.get("value") + "\" ");

	// Compares against the name set by the last handleSelect, which is the empty string before any
	// select.
	if ( cgihash.containsKey (selectName)) {

	    if (((String)cgihash.get(selectName)).equals((String)params.get("value"))) {
		output.append("selected>");
	    } else { output.append(">"); }

	} else { output.append(">"); }

    }

    public void handleSelect(Hashtable params) {

	// Only the name attribute reaches the output select tag; it is kept for the options that
	// follow.
	this.selectName = (String)params.get("name");
	this.inSelect= true;

	output.append ("<select name=\"" + selectName + "\" ");
	output.append(">");

    }

    public void handleSlashForm() {

        inForm = false;
        output.append("</form>");

    }

    public void handleSlashSelect(Hashtable params) {

        inSelect = false;
        output.append("</select>");

    }

  public void walk(String input) throws MalformedHTMLException, InvocationTargetException, IllegalAccessException {
      // style_refresh reloads ToolStyle before this template is processed.
      if (cgihash.containsKey("style_refresh")) {
          ToolStyle.refresh();
      }
        // style_id takes precedence over styleId; if both are absent, styleId stays null.
        String styleId = (String)cgihash.get("style_id");
        if (styleId == null) {
            styleId = (String)cgihash.get("styleId");
        }
        // Styling runs before the tag scan, so any markup it inserts is also walked.
        input = ToolStyle.instance().processTemplate(input,styleId);
        super.walk(input);
    }
}
