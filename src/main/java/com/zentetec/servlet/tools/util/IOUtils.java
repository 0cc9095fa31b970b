package com.zentetec.servlet.tools.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers for templates, request parameters, HTTP fetches and numeric input. The two
 * Vectors below are filled once in the static block and read by validateTemplateFile.
 */
public class IOUtils {

	static Vector tmplFileExt = new Vector();
	static Vector allowedDomains = new Vector();

	// initialize vectors

	static {
		tmplFileExt.addElement(".xml"); 
		tmplFileExt.addElement(".html"); 
		tmplFileExt.addElement(".shtml"); 
		tmplFileExt.addElement(".htm"); 
		tmplFileExt.addElement(".tmpl"); 
		tmplFileExt.addElement(".tpl"); 
		tmplFileExt.addElement(".jhtml"); 
		tmplFileExt.addElement(".jsp"); 
	
		allowedDomains.addElement("content.example");
		allowedDomains.addElement("www.content.example");
		allowedDomains.addElement("www.portal-a.example");
		allowedDomains.addElement("www.portal-b.example");
	}



	// methods for HTTP methods-only

	/** display fatal error message */
	public static void fatalError(PrintWriter out,String msg) {
		out.print("<HTML><BODY><h1>Server Error</h1>"+msg+" <p>If you see this message, please notify the webmaster.</BODY></HTML>");
		// Closing the response writer ends the response; nothing more can be written after this.
		out.close();
	}

	/** print fatal error message (respContentTypeIsSet indicates whether a response content type has already been set) */
	public static void fatalError(HttpServletResponse response, boolean respContentTypeIsSet, String msg) 
		throws IOException {

			// The content type must be set before getWriter for its charset to apply. Passing true
			// keeps a type set earlier.
			if (!respContentTypeIsSet)
				response.setContentType("text/html");

			PrintWriter out = response.getWriter();

			fatalError(out,msg);
	}



	// methods for stand-alone and Servlet

	/** returns a read-only copy of a template either from the template cache or from URL */
	public static String getCachedTemplate(Hashtable cache, String templateFullName) throws IOException,MalformedURLException {
		String	template = null;

		if (cache.containsKey(templateFullName))
			template = (String) cache.get(templateFullName);


		// An empty cached string counts as a miss and is reloaded. Two threads may both load the
		// same template; the later put wins.
		if ((template == null) || template.equals("")) { // if no cached template or template was empty
			template = getTemplate(templateFullName);

			cache.put(templateFullName,template); // put in cache
		}


		return template;
	}

	/** looks up a value in a Hashtable; if the value is not there, a default value is used instead */ 
	public static String getHashValue(Hashtable params, String key, String defaultVal) {

		String val = null;

		try {
			// The cast sits inside the try, so a non-String value or a null key yields defaultVal
			// instead of an exception.
			val = (String) params.get(key);

			if (val == null)
				val = defaultVal;

		}catch (Exception e) {
			val = defaultVal;
		}

		return val;
	}

	/** read all data from an input stream */
	static byte[] getInputStreamData(InputStream s) throws IOException {
		
		// Starting empty makes an empty stream return a zero-length array, never null.
		byte[] buffer = new byte[0];
		byte[] chunk = new byte[4096];
		int count;
		
		// Ends only on -1. Each pass copies the whole buffer again: 40 KB in 4096-byte reads
		// copies about 4+8+...+40 = 220 KB.
		while ((count = s.read(chunk)) >= 0) {
			
			byte[] t = new byte[buffer.length + count];
			System.arraycopy(buffer,0,t,0,buffer.length);
			System.arraycopy(chunk,0,t,buffer.length,count);
			buffer = t;
		
		}
		
		return buffer;
	}

	/** return template: can be a file or a URL */
	public static String getTemplate(String templatefile) throws IOException,MalformedURLException {
		StringBuffer template = new StringBuffer();


		if (templatefile.toLowerCase().startsWith("http")) { // template is a URL

			if (!validateTemplateFile(templatefile))
				throw new IOException("You are not allowed to load file from: "+templatefile);


			// new String(byte[]) decodes with the platform default charset.
			template.append(new String(getURL(templatefile)));

		}else { // template is in a file

			if (!validateTemplateFile(templatefile))
				throw new IOException("You are not allowed to access file: "+templatefile);

			// fetch the template
			FileInputStream in = null;

			try {
				in = new FileInputStream(templatefile);

				byte 	b[] = new byte[4096];
				int 	count;

				while ((count = in.read(b)) > 0)
					template.append(new String(b,0,count));

			} finally {
				// no matter what, close the inputstream
				if (in != null) {
					in.close();
				}
			}
		}

		return template.toString();
	}

	/** fetch data from a URL */
	public static byte[] getURL(String fullURL) throws IOException,MalformedURLException {

		URL theURL = new URL(fullURL);
		HttpURLConnection con = (HttpURLConnection) theURL.openConnection();


		// These calls send the request and read the status and headers; their results are
		// discarded. getInputStream then throws an IOException for a 4xx/5xx status.
		con.getResponseCode();
		con.getResponseMessage();
		con.getContentLength();

		InputStream input = null;
		byte[] pagebuf = null;


		try {  
			input = con.getInputStream();

			pagebuf = getInputStreamData(input); // must wrap in try...finally
		}finally {

			if (input != null) 
				input.close();
		}

		con = null;

		return pagebuf;
	}

	/** fetch data from a URL, with POST */
	public static byte[] getURLPostArgs(String urlStr, String[] args) throws IOException,MalformedURLException {

		URL theURL = new URL(urlStr);
		HttpURLConnection con = (HttpURLConnection) theURL.openConnection();

		// Both settings must come before getOutputStream; once connected, HttpURLConnection
		// refuses them.
		con.setRequestMethod("POST");
		con.setDoOutput(true);


		OutputStream out = null;

		try {
			out = con.getOutputStream();

			// args must hold at least one element. Pairs are joined as given, without encoding:
			// {"a=1","b=2"} sends "a=1&b=2\n".
			String	argStr = args[0];

			for (int i=1; i<args.length; i++) {
				argStr += "&" + args[i];
			}


			out.write((argStr+"\n").getBytes());

		}finally {

			if (out != null)
				out.close();
		}

		con.getResponseCode();
		con.getResponseMessage();
		con.getContentLength();


		InputStream input = null;
		byte[] pagebuf = null;

		try 
		{  

			input = con.getInputStream();

			pagebuf = getInputStreamData(input);
		} 
		finally 
		{
			if (input != null) 
				input.close();
		}

		con = null;

		return pagebuf;
	}

	/** get a user parameter, looking first in a request, then in cookies */
	public static String getUserParameter(String name, HttpServletRequest request) {

		if (name == null)
			return null;


		// fetch a named parameter from a request or cookie

		String val = request.getParameter(name);

		// An empty parameter is treated as absent, so a cookie of the same name is used instead.
		if ((val != null) && !(val.equals("")))
			return val;


		// otherwise, the parameter wasn't on the request, check the cookies
		Cookie[] cookies = request.getCookies();
		if ((cookies != null) && (cookies.length > 0)) {

			for (int i=0; i<cookies.length; i++) {

				Cookie theCookie = cookies[i];
				String cookname = theCookie.getName();

				// The first cookie with the name wins. An empty cookie value still yields null.
				if (cookname.equals(name)) {
					val = theCookie.getValue();
					break;
				}
			}
		}


		if ((val != null) && !(val.equals(""))) {
			return val;
		}


		return null;
	}

	/** return a query string based on the param. given in a Hashtable */
	public static String hashToQueryStr(Hashtable hash) {

		// Keys and values are not URL-encoded. Order follows Hashtable enumeration, not insertion.
		if ((hash == null) || hash.isEmpty())
			return "";

		String	s = "";


		Enumeration keys = hash.keys();

		while (keys.hasMoreElements()) {

			String key,val;

			// Entries whose key or value is not a String are skipped.
			try {
				key = (String) keys.nextElement();
				val = (String) hash.get(key);

			}catch (ClassCastException e) {
				continue;
			}


			if ((val == null) || val.equals("")) // if placeholder or field left empty, ignore
				continue;


			if (s.equals(""))
				s += key+"="+val;
			else 
				s += "&"+key+"="+val;

		}


		return s;
	}

	/** extended parsetemplate method: if delimiters is the following form: "}{" then insert the template form properties between } and { in the template file (akin to C preprocessor semantics); if the delimiters consist of single character ($,@ etc) then insert the properties after that string in the template file and suppress the string */
	public static String insertInFileTemplate(Properties insertions, String delimiters, String templatefile) throws IOException,MalformedURLException {

		// fetch the template
		StringBuffer template = new StringBuffer();

		if (templatefile.toLowerCase().startsWith("http")) { // template file is a URL

			if (!validateTemplateFile(templatefile))
				throw new IOException("You are not allowed to load file from: "+templatefile);
			template.append(new String(getURL(templatefile)));

		}else { // template file is a file

			if (!validateTemplateFile(templatefile))
				throw new IOException("You are not allowed to access file: "+templatefile);

			// fetch the template
			FileInputStream in = null;

			try {
				in = new FileInputStream(templatefile);

				byte b[] = new byte[4096];
				int count;

				while ((count = in.read(b)) > 0)
					template.append(new String(b,0,count));

			} finally {
				if (in != null) {
					in.close();
				}
			}
		}


		// parse the template

		StringTokenizer strTok = new StringTokenizer(template.toString(),delimiters,true); // return delimiters

		// 10% headroom for replacements: a 1000-character template starts with capacity 1100.
		StringBuffer outstr = new StringBuffer(template.length()+(int)(0.1*(template.length()))); // initialize the output

		String curTok = "";

		while (strTok.hasMoreTokens()) {
			curTok = strTok.nextToken();

			// With "<>" and "Hi <name>!", the tokens are "Hi ", "<", "name", ">", "!". A match
			// deletes the one "<" already appended and skips the next token, giving "Hi Dorothy!".
			// Only a single-character opening delimiter is removed. Unknown names keep their
			// delimiters.
			if (insertions.containsKey(curTok)) { // if we've got an index
				curTok = insertions.getProperty(curTok,"");

				// if we're using auto-insertion mode (where string form is removed), remove delimiters as well
				if (outstr.length() > 0)
					outstr.deleteCharAt(outstr.length()-1); // remove last character, i.e. '<'

				// in this mode, we also skip the next token, i.e. '>', by fast-forwarding through it
				if (strTok.hasMoreTokens())
					strTok.nextToken();
			}

			outstr.append(curTok); // append the replacement instead
		}


		return outstr.toString();
	}

	public static String insertInFormTemplate(Properties insertions,
		String delimiters, String template) {
		StringTokenizer strTok =  new StringTokenizer(template, delimiters, true);
		StringBuffer outstr = new StringBuffer(template.length() + ((int)(0.1 * (double)template.length())));
		String curTok = "";
		String name = "";
		String value = "";
		while(strTok.hasMoreTokens()) {
			curTok = strTok.nextToken();
			if (insertions.containsKey(curTok)) {
				curTok = insertions.getProperty(curTok, "");
				if (outstr.length() > 0)
					outstr.deleteCharAt(outstr.length() - 1);
				if (strTok.hasMoreTokens())
					strTok.nextToken();
				} // here's where we check for radio buttons and selection lists
			else if (curTok.indexOf('|') >= 0
				&& insertions.containsKey(name = curTok.substring(0, curTok.indexOf('|')))) {
				value = insertions.getProperty(name, "");
				if (!value.equalsIgnoreCase(curTok.substring(curTok.indexOf('|') + 1,
						curTok.lastIndexOf('|'))))
					curTok = "";
				else if (curTok.toLowerCase().endsWith("checked"))
					curTok = "CHECKED";
				else if (curTok.toLowerCase().endsWith("selected"))
					curTok = "SELECTED";
				else
					curTok = "";
				if (outstr.length() > 0)
					outstr.deleteCharAt(outstr.length() - 1);
				if (strTok.hasMoreTokens())
					strTok.nextToken();
			}
			outstr.append(curTok);
			}
		return(outstr.toString());
	}

	/** insert the entries in a Hastable in a template according to some rules:

	    a) if delimiters is of the form XY, where X <> Y, then the method looks for expressions of the form XZY, where Z is any string, and replaces it with hash.get(Z) (or with the null string if hash.get(Z) is null) */
	public static String insertInTemplate(Hashtable insertions, String delimiters, String template) {


		// parse the template

		StringTokenizer strTok = new StringTokenizer(template,delimiters,true); // return delimiters

		StringBuffer outstr = new StringBuffer(template.length()+(int)(0.1*(template.length()))); // initialize the output
		String curTok = "";

		while (strTok.hasMoreTokens()) {
			curTok = strTok.nextToken();

			if (insertions.containsKey(curTok)) { // if we've got an index

				// if we're using auto-insertion mode (where string form is removed), remove delimiters as well

				if (outstr.length() > 0)
					outstr.deleteCharAt(outstr.length()-1); // remove last character, i.e. '<'

				// StringTokenizer treats "${}" as three separate delimiter characters, so "${x}"
				// arrives as "$", "{", "x", "}". Both "{" and "$" must be deleted before the value
				// is appended.
				if ((outstr.length() > 0) && delimiters.startsWith("${")) // if we have a new-style template, the previous character is the '$'
					outstr.deleteCharAt(outstr.length()-1); // remove last character, i.e. the '$'



				// containsKey was true and a Hashtable holds no null values, so this is non-null.
				// A non-String value throws ClassCastException.
				curTok = (String) insertions.get(curTok);

				// fast-forward past the closing delimiter of the token

				if (strTok.hasMoreTokens())
					strTok.nextToken();
			}

			outstr.append(curTok); // append the replacement instead
		}

		return outstr.toString();
	}

	/** extended parsetemplate method: if a match is found and the delimiters is the following form: "}{" then the properties are inserted between } and { in the template (akin to C preprocessor semantics); if the delimiters consist of single character ($,@ etc) then insert the properties after that string in the template and suppress the string */
	public static String insertInTemplate(Properties insertions, String delimiters, String template) {

		// parse the template

		StringTokenizer strTok = new StringTokenizer(template,delimiters); // don't return delimiters
		StringBuffer outstr = new StringBuffer(template.length()+(int)(0.1*(template.length()))); // initialize the output
		String curTok = "";

		while (strTok.hasMoreTokens()) {
			curTok = strTok.nextToken();

			if (insertions.containsKey(curTok)) { // if we've got an index
				curTok = insertions.getProperty(curTok,""); // replace with a property or the empty string if no replacement found
			}

			outstr.append(curTok); // append the replacement instead
		}

		return outstr.toString();
	}

	/** load a property from a file */
	public static Properties loadProperties(String file) throws IOException {

		Properties pp = new Properties();
		FileInputStream in = null;

		try {
			in = new FileInputStream(file);
			pp.load(in); // note: does not preserve the order of the entries

		} finally {
			if (in != null) {
				in.close();
			}

		}

		return pp;
	}

	public static String parseSimpleTemplate(HashMap map, String delimiters, String template, boolean keepDelimiters, boolean checkMap) throws ParseException {

		// new, streamlined parser to work with very simple templates

		// parse the template
		StringTokenizer strTok = new StringTokenizer(template,delimiters,keepDelimiters);
		StringBuffer    outstr = new StringBuffer(template.length()+(int)(0.1*(template.length()))); // initialize the output
		String 			curTok = "";


		while (strTok.hasMoreTokens()) {

			curTok = strTok.nextToken();

			// StringTokenizer never returns an empty token, so charAt(0) exists. Only tokens
			// starting with '_' are directives; "_var:" on its own passes through unchanged.
			if (curTok.charAt(0) == '_') {

				if (curTok.startsWith("_var:") && (curTok.length() > "_var:".length())) { // directives like _var:envname

					String	name = curTok.substring(curTok.indexOf(':')+1);

					// The ParseException offset is a position inside the token, not inside the
					// template.
					if (checkMap && !map.containsKey(name))
						throw new ParseException("ParseException in IOUtils::parseSimpleTemplate. Invalid token: "+curTok+ " Key '"+name+"' not found in the map.",(curTok.indexOf(':')+1));


					curTok = (String) map.get(name); // replace with the mapped value

					if (curTok == null) // if no map to curTok replace it with the empty string
						curTok = "";

					// replacement has been made, skip over extra chars.

					if (keepDelimiters) {

						if (outstr.length() > 0)
							outstr.deleteCharAt(outstr.length()-1); // remove last character, i.e. {

						if (strTok.hasMoreTokens()) // need to skip }
							strTok.nextToken();

					}

				}else if (curTok.startsWith("_select:") || curTok.startsWith("_check:")) {

					// _select:fmt=S

					int pos1 = curTok.indexOf(':');
					int pos2 = curTok.indexOf('=');
				
					// Rejects a missing '=' (pos2 is -1) and an empty name, as in "_select:=x".
					if ((pos1 <= 0) || (pos2 < (pos1+2))) {
						throw new ParseException("ParseException in IOUtils::parseSimpleTemplate. Invalid token: "+curTok,(pos1));
					}

					String	name = curTok.substring(curTok.indexOf(':')+1,curTok.indexOf('='));
					String 	value = "";


					if (checkMap && !map.containsKey(name))
						throw new ParseException("ParseException in IOUtils::parseSimpleTemplate. Invalid token: "+curTok+ " Key '"+name+"' not found in the map.",(pos1));


					value = (String) map.get(name);

					// With fmt=pdf, "_select:fmt=PDF" gives "SELECTED". "_select:fmt=" or an
					// unmapped name gives "".
					if ((value == null) || (pos2 >= (curTok.length()-1))) { // if no map for name or no S in _select:envname=S
						curTok = "";
					}else { // value present and S given

						if (!value.equalsIgnoreCase(curTok.substring(pos2+1))) { // is the value of the param. map different than S in _select:fmt=S ?
							curTok = "";
						}else if (curTok.toLowerCase().startsWith("_select:")) { // we have a match
							curTok = "SELECTED";
						}else if (curTok.toLowerCase().startsWith("_check:")) {
							curTok = "CHECKED";
						}else {
							curTok = ""; // this should never happen
						}
					}


					if (keepDelimiters) {

						if (outstr.length() > 0)
							outstr.deleteCharAt(outstr.length()-1); // remove last character, i.e. '<'

						if (strTok.hasMoreTokens()) // need to skip '>'
							strTok.nextToken();

					}
				}
			}

			outstr.append(curTok);
		}


		return outstr.toString();
	}

	/** given a template file with placeholders such as "Welcome to <placeholderN> <placeholderA> <placeholderB> and returns a string with the values in the query file standing in for the placeholder, for example: "Welcome to Kansas" 

	For this to work, the Properties file must have the form:
	placeholderA=Dorothy
	placeholderB=Toto*/

	public static String parseTemplate(Properties query,String template,String delimiters) throws IOException {

		String outStr = "";

		// FileNotFoundException must be caught before IOException, its superclass. A refused
		// template or a MalformedURLException lands in the second branch. Other exceptions
		// propagate.
		try { // try to fetch template; if it isn't there, spit out an error message

			outStr = insertInFileTemplate(query,delimiters,template);

		}catch (FileNotFoundException e) {

			outStr = "<p>Can't find template file: "+template+". If you see this message, please notify the webmaster.";

		}catch (IOException e) {

			outStr = "<p>Problem reading template: "+template+". If you see this message, please notify the webmaster.";
		}

		return outStr;
	}

	/** transform a string into a numerical value; if param is null or empty, returns 0.0 */
	public static double processInputParam(String param,String errStr) throws NumberFormatException {

		// Whitespace-only input gives 0.0. stripNumString keeps digits, '.' and '-': "$1,234.50"
		// parses as 1234.5. "abc" strips to "" and fails with the message below.
		if (param == null || param.trim().equals("")) 
			return 0.0;


		try {

			return (new Double(stripNumString(param))).doubleValue();

		}catch (NumberFormatException e) {

			throw new NumberFormatException("Invalid entry for "+errStr+". Please enter a number.");
		}

	}

	/** transform a string into a positive numerical value; if param is null or empty, returns 0.0 */
	public static double processPositiveInputParam(String param,String errStr) throws NumberFormatException {

		if (param == null || param.trim().equals("")) 
			return 0.0;


		try {

			// '-' is stripped, so "-5" yields 5.0.
			return (new Double(stripPositiveNumString(param))).doubleValue();

		}catch (NumberFormatException e) {

			throw new NumberFormatException("Invalid entry for "+errStr+". Please enter a number.");
		}

	}

	/** transform a string into a positive numerical value; if param is null or empty, returns 0.0, and inserts an error message in a hash */
	public static double processPositiveInputParam(String paramKey,String param,String paramDescr,Hashtable errors) throws NumberFormatException {

		if (param == null || param.trim().equals("")) 
			return 0.0;


		try {

			return (new Double(stripNumString(param))).doubleValue();

		}catch (NumberFormatException e) {

			String error = "Invalid entry for "+paramDescr+". Please enter a number.";

			// On failure 0.0 is returned as for empty input; only the errors entry tells them
			// apart.
			errors.put("_error_"+paramKey,error);
		}


		return 0.0;
	}

	/** transform a string into a numerical value; if param is null or empty, error */

	public static double processReqInputParam(String param,String errStr) throws NumberFormatException {

		// No trim here: "  " is not empty, strips to "" and reports "Invalid entry".
		if (param == null || param.equals("")) 
			throw new NumberFormatException("You didn't specify "+errStr+".");


		try {

			return (new Double(stripNumString(param))).doubleValue();

		}catch (NumberFormatException e) {

			throw new NumberFormatException("Invalid entry for "+errStr+". Please enter a number.");
		}
	}

	/** transform a string into a positive numerical value; if param is null or empty, error */
	public static double processReqPositiveInputParam(String param,String errStr) throws NumberFormatException {

		if (param == null || param.equals("")) 
			throw new NumberFormatException("You didn't specify "+errStr+".");


		try {

			return (new Double(stripPositiveNumString(param))).doubleValue();

		}catch (NumberFormatException e) {

			throw new NumberFormatException("Invalid entry for "+errStr+". Please enter a number.");
		}

	}

	/** transform a string into a positive numerical value; if param is null or empty, error message, and insert error message into hash */
	public static double processReqPositiveInputParam(String paramKey,String param,String paramDescr,Hashtable errors) throws NumberFormatException {

		String error;

		if (param == null || param.equals("")) {
			error = "You didn't specify "+paramDescr+".";

		}else { 

			try {
				return (new Double(stripPositiveNumString(param))).doubleValue();

			}catch (NumberFormatException e) {

				error = "Invalid entry for "+paramDescr+". Please enter a number.";
			}
		}

		// Reached only on failure; a parsed value returns above without touching errors.
		errors.put("_error_"+paramKey,error);

		return 0.0;
	}

	/** convert a query string into a Hashtable */
	public static Hashtable queryStrToHash(String argStr, Hashtable hash) {

		StringTokenizer st = new StringTokenizer(argStr,"&");
		String tok="";

		while (st.hasMoreTokens()) {
			tok = st.nextToken();

			// Pieces with no '=' or a leading '=' are dropped. "a=" maps a to "". "a=b=c" maps a
			// to "b=c". No URL decoding; later duplicates overwrite. The passed hash is filled and
			// returned.
			if (tok.indexOf('=') > 0)
				if (tok.endsWith("=")) // there's nothing to the right of the = sign
					hash.put(tok.substring(0,tok.length()-1),"");
				else
					hash.put(tok.substring(0,tok.indexOf('=')),tok.substring(tok.indexOf('=')+1,tok.length()));
		}

		return hash;
	}

	/** transforma a servlet or JSP request into a query hash, skipping request parameters with a certain prefix */
	public static Hashtable requestToFilteredQueryHash(HttpServletRequest request, String prefix) {

		Hashtable 	queryHash = new Hashtable();

		String 		name;

		Enumeration parameterNames = request.getParameterNames();

		while (parameterNames.hasMoreElements()) {

			name  = (String) parameterNames.nextElement();

			// An empty prefix skips every parameter, since every name starts with "".
			if (name.startsWith(prefix))
				continue;

			// getParameter returns only the first value of a multi-valued parameter.
			queryHash.put(name,request.getParameter(name));

		}

		return queryHash;
	}

	/** transform a servlet or JSP request into a query hash */
	public static Hashtable requestToQueryHash(HttpServletRequest request) {

		Hashtable 	queryHash = new Hashtable();

		String 		name;

		Enumeration parameterNames = request.getParameterNames();

		while (parameterNames.hasMoreElements()) {

			name  = (String) parameterNames.nextElement();
			queryHash.put(name,request.getParameter(name));
		}

		return queryHash;
	}

	/** take a number string and return just the number characters (handles negative too) */
	public static String stripNumString(String str) {

		StringBuffer value = new StringBuffer();

		char c;
		StringCharacterIterator iterator = new StringCharacterIterator(str);

		// "-1,5.0" becomes "-15.0"; '-' and '.' are kept wherever they appear.
		for (c=iterator.first(); c != CharacterIterator.DONE; c=iterator.next()) 
			if ((c <= '9' && c >= '0') || (c == '.') || (c == '-')) 
				value.append(c);

		return value.toString();
	}

	/** take a number string and return just the number characters (no negative!) */
	public static String stripPositiveNumString(String str) {

		StringBuffer value = new StringBuffer();

		char c;
		StringCharacterIterator iterator = new StringCharacterIterator(str);

		for (c=iterator.first(); c != CharacterIterator.DONE; c=iterator.next()) 
			if ((c <= '9' && c >= '0') || (c == '.')) 
				value.append(c);

		return value.toString();
	}

	/**  display a user error message */
	public static void userError(PrintWriter out, Hashtable queryHash, String errorPage, String includeRoot) throws IOException {

		// walkTemplate returns error HTML instead of throwing, so something is always printed
		// before the writer is closed.
		out.print(walkTemplate(queryHash,errorPage,includeRoot));
		out.close();
	}

	/** send back a user error, but ensure that we pass it the correct content type (value of boolean argument "respContentTypeIsSet" */
	public static void userError(HttpServletResponse response, boolean respContentTypeIsSet, Hashtable queryHash, String errorPage, String includeRoot) 
		throws IOException {

			if (!respContentTypeIsSet)
				response.setContentType("text/html");

			PrintWriter out = response.getWriter();

			userError(out, queryHash, errorPage, includeRoot);

	}

	/**
	 * Any name containing "..", "etc/" or "passwd" anywhere is refused, even inside an otherwise
	 * allowed URL. Then the name must end in one of tmplFileExt, compared case-sensitively, so
	 * "a.HTML" is refused.
	 */
	public static boolean validateTemplateFile(String fname) {

		// disallow a series of things:

		if (fname.indexOf("..") >= 0)
			return false;

		if (fname.indexOf("etc/") >= 0)
			return false;

		if (fname.indexOf("passwd") >= 0)
			return false;

		// check whether there is a template extension on the file
		for (int i=0; i<tmplFileExt.size(); i++) {
			if (fname.endsWith( (String) tmplFileExt.elementAt(i))) {

				// if so, allow local access to the same domain
				if (!fname.toLowerCase().startsWith("http"))
					return true;

				// for remote access, check the domain
				for (int j=0; j<allowedDomains.size(); j++) {
					if (fname.substring(7).startsWith( ((String) allowedDomains.elementAt(j)) + "/"))
						return true;
				}

			}
		}


		return false;
	}

	/** parses a template and inserts values from queryHash into the HTML file */
	public static String walkStringTemplate(Hashtable queryHash, String template, String inclRoot) {

		return walkStringTemplate(queryHash, template, "<>", false, inclRoot);

	}

	public static String walkStringTemplate(Hashtable queryHash, String template, String delims, boolean parseDefault, String inclRoot) {

		try {

			HtmlTemplateParser parser = new HtmlTemplateParser(queryHash,delims,parseDefault);

			// The include root is set only when non-empty.
			if ((inclRoot != null) && !inclRoot.equals(""))
				parser.setIncludeRoot(inclRoot);

			parser.walk(template);

			return parser.getOutput();


		}catch (InvocationTargetException ex) {
			// InvocationTargetException is caught before Exception so the wrapped exception is
			// shown too. No exception reaches the caller; errors come back as HTML.
			return "<HTML><BODY>Exception: "+ex.toString()+"<br>Exception: "+ex.getTargetException().toString()+". If you see this message, please notify the webmaster.</BODY></HTML>";

		}catch (Exception ex) {
			return "<HTML><BODY>Exception: "+ex.toString()+". If you see this message, please notify the webmaster.</BODY></HTML>";
		}
	}

	/** parses a template and inserts values from queryHash into the HTML file (or URL if the template is a URL); uses the default delimiters */
	public static String walkTemplate(Hashtable queryHash, String template, String inclRoot) {

		return walkTemplate(queryHash, template, "<>", false, inclRoot);

	}

	/** parses a template and inserts values from queryHash into the HTML file (or URL if the template is a URL) */
	public static String walkTemplate(Hashtable queryHash, String template, String delims, boolean parseDefault, String inclRoot) {

		try {

			HtmlTemplateParser parser = new HtmlTemplateParser(queryHash,delims,parseDefault);

			if ((inclRoot != null) && !inclRoot.equals(""))
				parser.setIncludeRoot(inclRoot);

			if (template.toLowerCase().startsWith("http")) // if we have a URL, attempt to parse that
				parser.walk(new URL(template));
			else
				parser.walk(template,true);


			return parser.getOutput();

		}catch (InvocationTargetException ex) {
			return "<HTML><BODY>Exception: "+ex.toString()+"<br>Exception: "+ex.getTargetException().toString()+". If you see this message, please notify the webmaster.</BODY></HTML>";

		}catch (Exception ex) {
			return "<HTML><BODY>Exception: "+ex.toString()+". If you see this message, please notify the webmaster.</BODY></HTML>";
		}
	}
}
