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
		Hashtable state = IOUtils.queryStrToHash(stateString, new Hashtable(10) );
		this.total = Float.parseFloat((String)state.get("total"));
		this.percentage = Float.parseFloat((String)state.get("percentage"));
		this.numberOfFields = Integer.parseInt((String)state.get("numberOfFields"));
		this.budgetTotal = Float.parseFloat((String)state.get("budgetTotal"));

		//names
	    StringTokenizer st = new StringTokenizer((String)state.get("names"), ",");
		this.names = new Vector();
		while(st.hasMoreTokens())
				names.add((String)st.nextToken().trim());
	
		//values
	    st = new StringTokenizer((String)state.get("values"), ",");
		this.values = new Vector();
		while(st.hasMoreTokens())
				values.add((String)st.nextToken().trim());
	} 

	public void calculateTotal() {
		Enumeration enumeration = query.keys();
		int count = 0;
        while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			String value = (String)query.get(key);
			float num = 0.0f;
			
			if ( (key.indexOf(this.name) >= 0) &&
				 !key.equals(this.name) &&
				 !key.startsWith(new StringBuffer(String.valueOf(this.name)).append("n").toString()) &&
				 (key.indexOf("template")<0) 
				) { 
				if (count == 0) { 
					total = 0; 
					count++;
				}
						 
                //sometimes values aren't entered and the value will be empty
                //we have to make sure we ignore empty values
				try {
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
			if ((String)query.get(new StringBuffer(String.valueOf(this.name)).append("n").append(i).toString()) != null) {	
				key = (String)query.get(new StringBuffer(String.valueOf(this.name)).append("n").append(i).toString());
				//put this name in the vector in the element updating the same element
				names.setElementAt(key,i);
			} else if (names.elementAt(i) != null) {
				key = (String)names.elementAt(i);
			}
			
			//determine if the query string contains a value;
			if ((String)query.get(new StringBuffer(String.valueOf(this.name)).append(i).toString()) != null) {
				num = (String)query.get(new StringBuffer(String.valueOf(this.name)).append(i).toString());
				//update the vector for this
				values.setElementAt(num,i);
			} else if (values.elementAt(i) != null) {
					num = (String)values.elementAt(i);
			}
		
			//names[i] and values[i] stay linked
			out.append(new StringBuffer("<TR><TD align=left valign=middle bgcolor=\"").append(color).append("\"><FONT FACE=\"arial,helvetica\" size=2>").toString());
			out.append(new StringBuffer("<STRONG>&#160;&#160;").append(i+1).append("</STRONG>").toString());
			
			out.append(new StringBuffer("</TD><TD align=left valign=middle bgcolor=\"").append(color).append("\"><FONT FACE=\"arial,helvetica\" size=2>").toString());
			//print the input field
			out.append("<INPUT TYPE=\"text\" NAME=\"");
			out.append(new StringBuffer(String.valueOf(this.name)).append("n").append(i).append("\" VALUE=\"").append(escapeHtml(key)).append("\" SIZE=35>\n").toString());

			//print the second input
			out.append("<STRONG>&#160;&#160;$</STRONG>");
			out.append("<INPUT TYPE=\"text\" NAME=\"");
			out.append(new StringBuffer(String.valueOf(this.name)).append(i).append("\" VALUE=\"").append(escapeHtml(num)).append("\" SIZE=6>\n").toString());
			out.append("</TD></TR>");
		}
		return  out.toString();	
	}
	
	public float getPercentage() {
		try {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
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
		
		sb.append(new StringBuffer("total=").append(total).toString());
		sb.append(new StringBuffer("&percentage=").append(percentage).toString());
		sb.append(new StringBuffer("&numberOfFields=").append(numberOfFields).toString());
		sb.append(new StringBuffer("&budgetTotal=").append(budgetTotal).toString());

		String s = "";
		for (int i=0; i < names.size(); i++)
			s = new StringBuffer(s).append(", ").append((String)names.get(i)).toString();
		if (s.length() > 0) s=s.substring(1);
		sb.append(new StringBuffer("&names=").append(s).toString());
		
		s = "";
		for (int i=0; i < values.size(); i++)
			s = new StringBuffer(s).append(", ").append((String)values.get(i)).toString();
		if (s.length() > 0) s=s.substring(1);
		sb.append(new StringBuffer("&values=").append(s).toString());
		
		return sb.toString();			
	}
	
	public void setBudgetTotal ( float value ) {
		this.budgetTotal = value;
	}
	
	public void setQuery( Hashtable value ) {
		this.query = value;
	}
	
	public String toHiddenInput() {
		return new StringBuffer("<input type=\"hidden\" name=\"")	
			      .append( this.name )
			      .append( "\" value=\"" )
			      .append( escapeHtml(this.getStateString()) )
			      .append( "\" >\n" ).toString();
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
