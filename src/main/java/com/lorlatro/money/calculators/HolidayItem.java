/*
 * Tracks one holiday budget category and the item-name and amount rows entered for it on an HTML
 * form. Form fields are keyed by the category name: name + "n" + i holds row i's item name and
 * name + i holds its amount, while a hidden field named after the category carries the serialized
 * state. getFields renders the rows and stores the submitted entries in the names and values
 * vectors, and calculateTotal sums the amount fields in the query. getPercentage compares that
 * total with a budget total set beforehand, and getStateString and the three-argument constructor
 * write and read the state.
 */
package com.lorlatro.money.calculators;

import com.zentetec.servlet.tools.util.IOUtils;

import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class HolidayItem {
	public String name;  // parameter name
	public float total;
	public float percentage;
	private Vector values, names; 
	private int numberOfFields;
	private Hashtable query;
	private float budgetTotal;
	
	public HolidayItem (String name, Hashtable query) {
		this.name = name;

		this.values = new Vector();
		this.names=new Vector();
		// The 50 empty slots let getFields replace entries by row index; a row index of 50 or more
		// falls outside these vectors.
		for (int i=0; i<50; i++)  {
			values.insertElementAt("",i);		
			names.insertElementAt("",i);		
		}
		
		this.query = query;
		this.numberOfFields = 10;
		this.budgetTotal = 0;
	}
	
	//constructor that creates an object from state
	public HolidayItem(String name, String stateString, Hashtable query) {
		this.name = name;
		this.query = query;
		// Expects the query-string layout written by getStateString; if a key is missing, the
		// parse calls below throw.
		Hashtable state = IOUtils.queryStrToHash(stateString, new Hashtable(10) );
		this.total = Float.parseFloat((String)state.get("total"));
		this.percentage = Float.parseFloat((String)state.get("percentage"));
		this.numberOfFields = Integer.parseInt((String)state.get("numberOfFields"));
		this.budgetTotal = Float.parseFloat((String)state.get("budgetTotal"));

		//names
	    StringTokenizer st = new StringTokenizer((String)state.get("names"), ",");
		this.names = new Vector();
		while(st.hasMoreTokens())
				names.add(st.nextToken().trim());
	
		//values
	    st = new StringTokenizer((String)state.get("values"), ",");
		this.values = new Vector();
		while(st.hasMoreTokens())
				values.add(st.nextToken().trim());
	} 

	public void calculateTotal() {
		Enumeration enumeration = query.keys();
		int count = 0;
        while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			String value = (String)query.get(key);
			float num = 0.0f;
			
			// With name gifts, keys such as gifts3 are summed, while giftsn3 (an item name), the
			// hidden gifts state field and any key containing template are skipped; any other key
			// that merely contains gifts also counts.
			if ( (key.indexOf(this.name) >= 0) &&
				 !key.equals(this.name) &&
				 !key.startsWith(this.name + "n") &&
				 (key.indexOf("template")<0) 
				) { 
				// The total is reset only when the first matching key turns up, so with no
				// matching keys the previous total, for example one restored from state, is kept.
				if (count == 0) { 
					total = 0; 
					count++;
				}
						 
                //sometimes values aren't entered and the value will be empty
                //we have to make sure we ignore empty values
				try {
					// Text that Float cannot parse is skipped in the same way as an empty value.
					num = (new Float(value)).floatValue();
					total += num;					
				}
				catch (NumberFormatException e) {
					num = 0.0f;
				}
			 }                                                                                    
        }
   	}                    
   	
   	public String getFields(int fields) {
   		String ltBlue = "#FFFFFF";
		String dkBlue = "#FFFF99";
		String color = dkBlue;
   		
   		// Rows only grow, to 10 more than fields; starting from 10 rows, fields 3 gives 13, and a
   		// later call with fields 0 keeps 13.
   		if (numberOfFields < (fields+10)) {
   			if (fields < 1)
   				numberOfFields = 10;
   			else
   				numberOfFields = 10 + fields;
   		}
		StringBuffer out = new StringBuffer();
		String key = "", num = "";
		for (int i=0; i<numberOfFields; i++) {
			if (i % 2 == 0) color = dkBlue;
			else color = ltBlue;
			
			//determine if the query string contains a name; 
			if (query.get(this.name + "n" + i) != null) {	
				key = (String)query.get(this.name + "n" + i);
				//put this name in the vector in the element updating the same element
				names.setElementAt(key,i);
			} else if (names.elementAt(i) != null) {
				key = (String)names.elementAt(i);
			}
			
			//determine if the query string contains a value;
			if (query.get(this.name + i) != null) {
				num = (String)query.get(this.name + i);
				//update the vector for this
				values.setElementAt(num,i);
			} else if (values.elementAt(i) != null) {
					num = (String)values.elementAt(i);
			}
		
			//names[i] and values[i] stay linked
			out.append("<TR><TD align=left valign=middle bgcolor=\"" + color + "\"><FONT FACE=\"arial,helvetica\" size=2>");
			out.append("<STRONG>&#160;&#160;" + (i+1) + "</STRONG>");
			
			out.append("</TD><TD align=left valign=middle bgcolor=\"" + color + "\"><FONT FACE=\"arial,helvetica\" size=2>");
			//print the input field
			out.append("<INPUT TYPE=\"text\" NAME=\"");
			// Values are escaped because user text is placed inside a double-quoted attribute.
			out.append(this.name + "n" + i + "\" VALUE=\"" + escapeHtml(key) + "\" SIZE=35>\n");

			//print the second input
			out.append("<STRONG>&#160;&#160;$</STRONG>");
			out.append("<INPUT TYPE=\"text\" NAME=\"");
			out.append(this.name + i + "\" VALUE=\"" + escapeHtml(num) + "\" SIZE=6>\n");
			out.append("</TD></TR>");
		}
		return  out.toString();	
	}
	
	public float getPercentage() {
		try {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
			// With total 150 and budgetTotal 600 this gives 25.00, rounded to two decimals by
			// formatting and parsing again; formatted text that Float cannot parse, such as
			// 1,250.00 with a grouping comma, returns 0. The result is not stored in the
			// percentage field that getStateString writes.
			Double tmp = new Double ( (total/budgetTotal) * 100 );
			String tmp2=nf.format(tmp);
			return (new Float(tmp2)).floatValue();
		}
		catch (NumberFormatException e) {
			return 0.0f;
		}
	}
	
	public String getStateString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("total=" + total);
		sb.append("&percentage=" + percentage);
		sb.append("&numberOfFields=" + numberOfFields);
		sb.append("&budgetTotal=" + budgetTotal);

		String s = "";
		// Entries are joined with a comma and a space, and the leading comma is dropped; the space
		// left in front is trimmed when the restoring constructor parses the list.
		for (int i=0; i < names.size(); i++)
			s = s + ", " + names.get(i);
		if (s.length() > 0) s=s.substring(1);
		sb.append("&names=" + s);
		
		s = "";
		for (int i=0; i < values.size(); i++)
			s = s + ", " + values.get(i);
		if (s.length() > 0) s=s.substring(1);
		sb.append("&values=" + s);
		
		return sb.toString();			
	}
	
	public void setBudgetTotal ( float value ) {
		this.budgetTotal = value;
	}
	
	public void setQuery( Hashtable value ) {
		this.query = value;
	}
	
	public String toHiddenInput() {
		// The state string contains & separators, so it is escaped before it goes into the value
		// attribute.
		return "<input type=\"hidden\" name=\"" + this.name + "\" value=\"" + escapeHtml(this.getStateString()) + "\" >\n";
	}

	// escapes text for use inside a double-quoted HTML attribute
	private static String escapeHtml(String text) {
		if (text == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
