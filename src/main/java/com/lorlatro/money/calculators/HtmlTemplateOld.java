package com.lorlatro.money.calculators;

import com.lorlatro.money.util.HtmlWalker;
import com.zentetec.servlet.tools.util.HtmlUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Rebuilds the walked HTML template into output. Form fields whose name is a key in cgihash take
 * their value, checked or selected state from it.
 */
public class HtmlTemplateOld extends HtmlWalker {

	private boolean inForm=false;

	private boolean inSelect=false;

	private boolean gotOption=false;

	private String selectName="";

	private String offerName="";

	private StringBuffer output = new StringBuffer();

	public boolean debug=true;

	private Hashtable cgihash = new Hashtable();

	private Hashtable attributes = new Hashtable();

	public HtmlTemplateOld(Hashtable cgihash) {
		this.cgihash = cgihash;
	}

	/**
	 *   handleForm
	 *           <FORM METHOD="POST" ACTION="http://... ">
	 *
	 **/
	public void handleForm(Hashtable attrs) {
		Enumeration k = attrs.keys();
		// inForm is only set when the action contains subs
		String action = (String)attrs.get("action");
		// The action attribute is looked up under the lower-case key "action". inForm is set only
		// when that action contains "subs".
		if ((action != null) && (action.indexOf("subs") != -1)) {
			inForm = true;
		} else {
			inForm = false;
		}
        output.append("<form ");
        if (k != null) {
         	while (k.hasMoreElements()) {
                                String key = (String)k.nextElement();
                // Only name, value and type are dropped. All other attributes are copied as given,
                // in Hashtable enumeration order, so their order in the output can differ from the
                // template.
                if (!(key.equalsIgnoreCase("name")|key.equalsIgnoreCase("value")|key.equalsIgnoreCase("type"))) {
                	output.append(key+"=\""+(String)attrs.get(key)+"\" ");
                }
			}
		}
		output.append(">");
	}

	/**
	 *    handleSlashForm
	 *           </FORM>
	 **/

	public void handleSlashForm() {
		inForm=false;
		output.append("</form>");
	}

	/**
	 * This handles all recognised html inputs
	 */

	/* This handles types:
	 * text
	 * submit
	 * image
	 * radio
	 * checkbox
	 * hidden
	 *
	 * unhandled ones are
	 *
	 * button
	 * reset
	 * password
	 */

	public void handleInput(Hashtable attrs) {
		Enumeration k = attrs.keys();
		// Every input tag reaching this method must carry a type attribute. It is lower-cased, so
		// TEXT and text are handled alike.
		String type = ((String)attrs.get("type")).toLowerCase();

		/*
		 * text
		 * checkbox
		 */

		// type and name must be on all of these
		// otherwise leave alone
		if ((type.equals("text"))|(type.equals("checkbox"))) {

		    String name = (String)attrs.get("name");

			output.append("<input type=\""+type+"\" name=\""+name+"\" ");
			// if there is an entry in the cgi hash with that name
			// then use that as the value and mark the tag as checked
			boolean checked=false;
			// The cgi value is escaped and replaces the template's value. For a checkbox, the
			// presence of the name alone marks it checked, whatever the value is.
			if (cgihash.containsKey(name)) {
				output.append("value=\""+HtmlUtils.escapeHtml((String)cgihash.get(name))+"\" ");
				checked=true;
			} else {
				output.append("value=\"\" ");
			}
			// insert all other parameters
         	if (k != null) {
         		while (k.hasMoreElements()) {
                    String key = (String)k.nextElement();
                	if (!(key.equalsIgnoreCase("name")|key.equalsIgnoreCase("value")|key.equalsIgnoreCase("type"))) {
                	    output.append(key+"=\""+(String)attrs.get(key)+"\" ");
                    }
		        }
			}
			// A text field never gets CHECKED; only a checkbox can.
			if ((type.equals("checkbox"))) {
	        	if (checked) { // if this one is checked
		        	output.append(" CHECKED>");
    	        	return;
        		}
			}
			output.append(">");
			return;
		}
		/*
		 * submit
		 */
		if (type.equals("submit")) {
			output.append("<input type=\"submit\" ");
         	if (k != null) {
         		while (k.hasMoreElements()) {
                    String key = (String)k.nextElement();
                	// Submit and image tags keep the template's name and value; cgihash is not
                	// consulted.
                	if (!(key.equalsIgnoreCase("type"))) {
                	    output.append(key+"=\""+(String)attrs.get(key)+"\" ");
                    }
		        }
			}
			output.append(">");
			return;
		}

		/*
		 * image
		 */

		if (type.equals("image")) {
			output.append("<input type=\"image\" ");
         	if (k != null) {
         		while (k.hasMoreElements()) {
                    String key = (String)k.nextElement();
                	if (!(key.equalsIgnoreCase("type"))) {
                	    output.append(key+"=\""+(String)attrs.get(key)+"\" ");
                    }
		        }
			}
			output.append(">");
			return;
		}

		/*
		 * radio - this is like checkbox except only one in the group can be set
		 */


		if (type.equals("radio")) {
			output.append("<input type=\"radio\" ");
         	if (k != null) {
         		while (k.hasMoreElements()) {
                    String key = (String)k.nextElement();
                	if (!(key.equalsIgnoreCase("type"))) {
                	    output.append(key+"=\""+(String)attrs.get(key)+"\" ");
                    }
		        }
			}
	        // A radio button is checked only when the cgi value equals its own value attribute, so
	        // at most one button in a group matches.
	        if (cgihash.containsKey((String)attrs.get("name")) &&cgihash.get((String)attrs.get("name")).equals(attrs.get("value"))) {
	        	output.append("checked>");
    	        return;
        	}
			output.append(">");
		}

		/*
		 * hidden - this is one of those types that is non-visible
		 *          the difference between hidden and other types
		 *          is that hidden will generally specify in it's
		 *          value what it wants and this value *may* have
		 *          been changed by subsequent steps, so check for
		 *          this first.
		 */

		if (type.equals("hidden")) {
			output.append("<input type=\"hidden\" ");
			// now replace with cgi element or use value
			String name = (String)attrs.get("name");
			String value = (String)attrs.get("value");
			String temp = (String)cgihash.get(name);
			// A cgi value wins over the template value. Only the cgi value is escaped; the
			// template value is written as it stands.
			if (temp != null) {
			    value = HtmlUtils.escapeHtml((String)cgihash.get(name));
			}
			output.append("name=\""+name+"\" value=\""+value+"\"");
			output.append(">");
		}
	}


	/**
	 *   handleSelect
	 *           <SELECT NAME="square">
	 *
	 **/
	public void handleSelect(Hashtable attrs) {
		Enumeration k = attrs.keys();
		// The name is remembered so the option tags that follow compare against this select's cgi
		// value.
		selectName=(String)attrs.get("name");
		inSelect=true;
        output.append("<select name=\""+selectName+"\" ");
		output.append(">");
	}


	/**
	 *   handleSlashSelect
	 *           </SELECT>
	 **/

	public void handleSlashSelect(Hashtable attrs) {
		inSelect=false;
		output.append("</select>");
	}

	/**
	 *   handleOption
	 *           <option value="a">
	 *
	 **/
	public void handleOption(Hashtable attrs) {
		// check cgihash to see if 'select' is there
		// if the option value = cgi then set special
		// attribute selected
		output.append("<option value=\""+(String)attrs.get("value")+"\" ");
		// An option is compared against the most recent select name, even once that select has
		// closed.
		if (cgihash.containsKey(selectName)&&cgihash.get(selectName).equals(attrs.get("value"))) {
			output.append("selected>");
			return;
		}
		output.append(">");
	}

	public void handleDefault(String s) {
		// need to do checking here to determine action
		// for abbreviatons
		if (s.length()>=3) { // drop the first and last character and look the rest up
			String temp = s.substring(1,s.length()-1);
			if (cgihash.containsKey(temp)) {
				output.append(cgihash.get(temp));
			} else {
				output.append(s);
			}
		} else {
			output.append(s);
		}
	}
	public String getOutput() {
		return output.toString();
	}
	public static void main(String args[]) {
		try {
			String filename="";
			Hashtable ch = new Hashtable();
			// Sample cgi values for a command-line run over the template file named by the first
			// argument.
			ch.put("blah","blah");
			ch.put("type","text");
			if (args[0] != null) {filename=args[0];}
			HtmlWalker w=new HtmlTemplateOld(ch);
			w.walk(filename,true);
		} catch (InvocationTargetException ite) {
			// This prints the exception thrown inside the handler rather than the wrapper around
			// it.
			ite.getTargetException().printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
