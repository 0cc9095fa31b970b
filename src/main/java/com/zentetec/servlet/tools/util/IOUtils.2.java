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
import java.text.StringCharacterIterator;
import java.util.Enumeration;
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
 * Basic servlet methods
 */

public class IOUtils {
  
  static Vector tmplFileExt = new Vector();
  static Vector allowedDamains = new Vector();
  
  static {
    tmplFileExt.addElement(".xml");
    tmplFileExt.addElement(".html");
    tmplFileExt.addElement(".shtml");
    tmplFileExt.addElement(".jhtml");
    tmplFileExt.addElement(".jsp");
    tmplFileExt.addElement(".htm");
    tmplFileExt.addElement(".tmpl");
    tmplFileExt.addElement(".tpl");
    allowedDamains.addElement("www.portal-a.example");
    allowedDamains.addElement("www.portal-b.example");
  }

public static void fatalError(PrintWriter out, String msg) {
    out.print("<HTML><BODY><h1>Server Error</h1>" + msg
		+ " <p>If you see this message, please notify the webmaster.</BODY></HTML>");
    out.close();
  }

public static void fatalError(HttpServletResponse response, boolean respContentTypeIsSet, String msg)
	throws IOException {
    if (!respContentTypeIsSet) {
      response.setContentType("text/html");
      }
    PrintWriter out = response.getWriter();
    fatalError(out, msg);
  }

public static String getCachedTemplate(Hashtable cache, String templateFullName)
	throws IOException, MalformedURLException {
    String template = null;
    // Has it been cached yet?
    if (cache.containsKey(templateFullName)) {
      template = (String)cache.get(templateFullName);
      }
    // ...no, so get the template and save it in the cache
    if (template == null || template.equals("")) {
      template = getTemplate(templateFullName);
      cache.put(templateFullName, template);
      }
    return(template);
  }
// set the defaultVal to a null string "" if you want this to be the default if
// the value is not found
// otherwise if the val isn't found the defaultVal is returned (a null object).
public static String getHashValue(Hashtable params, String key, String defaultVal) {
    String val = null;
    try {
      val = (String)params.get(key);
      if (val == null) {
        val = defaultVal;
        }
    } catch (Exception e) {
      val = defaultVal;
    }
    return val;
  }
  
  static byte[] getInputStreamData(InputStream stream) throws IOException {
    byte[] buffer = new byte[0];
    byte[] chunk = new byte[4096];
    int count;
    while ((count = stream.read(chunk)) >= 0) {
      byte[] grown = new byte[buffer.length + count];
      System.arraycopy(buffer, 0, grown, 0, buffer.length);
      System.arraycopy(chunk, 0, grown, buffer.length, count);
      buffer = grown;
      }
    return buffer;
  }

public static String getTemplate(String templatefile)
	throws IOException, MalformedURLException {
    StringBuffer template = new StringBuffer();
    if (templatefile.toLowerCase().startsWith("http")) {
      if (!validateTemplateFile(templatefile)) {
         throw new IOException("You are not allowed to load file from: "+templatefile);
      }
      template.append(new String(getURL(templatefile)));
      }
    else {
      if (!validateTemplateFile(templatefile)) {
         throw new IOException("You are not allowed to access file: "+templatefile);
      }
      FileInputStream in = null;
      try {
	in = new FileInputStream(templatefile);
	byte[] buf = new byte[4096];
	int count;
	while((count = in.read(buf)) > 0) {
	  template.append(new String(buf, 0, count));
	  }
      } finally {
	if (in != null) {
	  in.close();
	  }
	}
      }
    return(template.toString());
  }

public static byte[] getURL(String fullURL) throws IOException, MalformedURLException {
    URL theURL = new URL(fullURL);
    HttpURLConnection con;
    con = (HttpURLConnection)theURL.openConnection();
    con = (HttpURLConnection)theURL.openConnection();
    con.getResponseCode();
    con.getResponseMessage();
    con.getContentLength();
    InputStream input = null;
    byte[] pagebuf = null;
    try {
      input = con.getInputStream();
      pagebuf = getInputStreamData(input);
    } finally {
      if (input != null) {
        input.close();
      }
    }
    con = null;
    return(pagebuf);
  }
public static byte[] getURLPostArgs(String urlStr, String[] args) throws IOException, MalformedURLException {
    URL theURL = new URL(urlStr);
    HttpURLConnection con;
    con = (HttpURLConnection)theURL.openConnection();
    con = (HttpURLConnection)theURL.openConnection();
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    OutputStream out = null;
	try {
	  out = con.getOutputStream();
	  String argStr = args[0];
		for (int i = 1; i < args.length; i++) {
		  argStr += "&" + args[i];
          }
	  out.write((argStr+"\n").getBytes());
	} finally {
		if (out != null) {
		  out.close();
		}
      }    
	con.getResponseCode();
    con.getResponseMessage();
    con.getContentLength();
    InputStream input = null;
    String argStr = null;
    byte[] pagebuf = null;
    try {
      input = con.getInputStream();
      pagebuf = getInputStreamData(input);
    } finally {
      if (input != null) {
        input.close();
      }
    }
    con = null;
    return(pagebuf);
  }
public static String getUserParameter (String name, HttpServletRequest request) {
    if (name == null) {return(null);}
    String val = null;
    val = request.getParameter(name);
    if (val != null && !val.equals("")) {
      return val;
      }
    
    Cookie[] cookies = request.getCookies();
    if (cookies != null && cookies.length > 0) {
      for (int i = 0; i < cookies.length; i++) {
        Cookie theCookie = cookies[ i ];
        if (theCookie.getName().equals(name)) {
           val = theCookie.getValue();
           break;
          }
        }
      }
    if (val != null && !val.equals("")) {
      return val;
      }
    return(null);
  }

public static String hashToQueryStr(Hashtable hash) {
    if (hash == null || hash.isEmpty()) {
      return("");
      }
    String result = "";
    String key;
    String val;
    Enumeration keys = hash.keys();
    while (keys.hasMoreElements()) {
      try {
        key = (String)keys.nextElement();
        val = (String)hash.get(key);
        }
      catch (ClassCastException e) {
        continue;
        }
      if (val != null && !val.equals(""))
	if (result.equals(""))
	  result += key+"="+val;
	else
	  result += "&"+key+"="+val;
      }
    return(result);
  }

public static String insertInFileTemplate(Properties insertions, String delimiters, String templatefile)
	throws IOException, MalformedURLException {
    StringBuffer template = new StringBuffer();
    if (templatefile.toLowerCase().startsWith("http")) {
      template.append(new String(getURL(templatefile)));
      }
    else {
      if (!validateTemplateFile(templatefile)) {
         throw new IOException("You are not allowed to access file: "+templatefile);
      }
      FileInputStream in = null;
      try {
	in = new FileInputStream(templatefile);
	byte[] buf = new byte[4096];
	int count;
	while((count = in.read(buf)) > 0) {
	  template.append(new String(buf, 0, count));
	  }
      } finally {
	if (in != null) {
	  in.close();
	  }
	}
      }
    StringTokenizer strTok =  new StringTokenizer(template.toString(), delimiters, true);
    StringBuffer outstr = new StringBuffer(template.length() + ((int)(0.1 * (double)template.length())));
    String curTok = "";
    while(strTok.hasMoreTokens()) {
      curTok = strTok.nextToken();
      if (insertions.containsKey(curTok)) {
        curTok = insertions.getProperty(curTok, "");
        if (outstr.length() > 0)
	  outstr.deleteCharAt(outstr.length() - 1);
	if (strTok.hasMoreTokens())
	  strTok.nextToken();
	}
      outstr.append(curTok);
      }
    return(outstr.toString());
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

public static String insertInTemplate(Hashtable insertions,
	String delimiters, String template) {
    StringTokenizer strTok =  new StringTokenizer(template, delimiters, true);
    StringBuffer outstr = new StringBuffer(template.length() + ((int)(0.1 * (double)template.length())));
    String curTok = "";
    while(strTok.hasMoreTokens()) {
      curTok = strTok.nextToken();
      if (insertions.containsKey(curTok)) {
        if (outstr.length() > 0)
	  outstr.deleteCharAt(outstr.length() - 1);
        curTok = (String)insertions.get(curTok);
	if (strTok.hasMoreTokens())
	  strTok.nextToken();
	}
      outstr.append(curTok);
      }
    return(outstr.toString());
  }

public static String insertInTemplate(Properties insertions,
	String delimiters, String template) {
    StringTokenizer strTok =  new StringTokenizer(template, delimiters);
    StringBuffer outstr = new StringBuffer(template.length() + ((int)(0.1 * (double)template.length())));
    String curTok = "";
    while(strTok.hasMoreTokens()) {
      curTok = strTok.nextToken();
      if (insertions.containsKey(curTok))
        curTok = insertions.getProperty(curTok, "");
      outstr.append(curTok);
      }
    return(outstr.toString());
  }

public static Properties loadProperties(String file)
	throws IOException {
    Properties props = new Properties();
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      props.load(in);
    } finally {
      if (in != null) {
        in.close();
        }
      }
    return(props);
  }
public static String parseTemplate(Properties query,
				String template, String delimiters) throws IOException {
    String outStr = "";
    try {
      outStr = insertInFileTemplate(query, delimiters, template);
      }
    catch (FileNotFoundException e) {
      outStr = "<p>Can't find template file: "+template
	   +". If you see this message, please notify the webmaster.";
      }
    catch (IOException e) {
      outStr = "<p>Problem reading template: "+template
	   +". If you see this message, please notify the webmaster.";
      }
    return(outStr);
  }
public static double processInputParam (String param, String errStr)
	throws NumberFormatException {
    if (param == null || param.trim().equals("")) {
      return(0);
      }
    double val = 0;
    try {
      val = (new Double(stripNumString(param))).doubleValue();
      }
    catch (NumberFormatException e) {
      throw new NumberFormatException("Invalid entry for " + errStr + ". Please enter a number.");
      }
    return(val);
  }
public static double processPositiveInputParam (String param, String errStr)
	throws NumberFormatException {
    if (param == null || param.trim().equals("")) {
      return(0);
      }
    double val = 0;
    try {
      val = (new Double(stripPositiveNumString(param))).doubleValue();
      }
    catch (NumberFormatException e) {
      throw new NumberFormatException("Invalid entry for " + errStr + ". Please enter a number.");
      }
    return(val);
  }
public static double processPositiveInputParam (String paramKey, String param,
						String paramDescr, Hashtable errors)
	throws NumberFormatException {
    if (param == null || param.trim().equals("")) {
      return(0);
      }
    String error = "";
    double val = 0;
    try {
      val = (new Double(stripNumString(param))).doubleValue();
      }
    catch (NumberFormatException e) {
      error = "Invalid entry for " + paramDescr + ". Please enter a number.";
      errors.put("_error_" + paramKey, error);
      }
    return(val);
  }
public static double processReqInputParam (String param, String errStr)
	throws NumberFormatException {
    double val = 0;
    if (param != null && !param.equals("")) {
      try {
        val = (new Double(stripNumString(param))).doubleValue();
        }
      catch (NumberFormatException e) {
    	  throw new NumberFormatException("Invalid entry for " + errStr + ". Please enter a number.");
        }
      }
    else {throw new NumberFormatException("You didn't specify "+errStr+".");}
    return(val);
  }
public static double processReqPositiveInputParam (String param, String errStr)
	throws NumberFormatException {
    double val = 0;
    if (param != null && !param.equals("")) {
      try {
        val = (new Double(stripPositiveNumString(param))).doubleValue();
        }
      catch (NumberFormatException e) {
    	  throw new NumberFormatException("Invalid entry for " + errStr + ". Please enter a number.");
        }
      }
    else {throw new NumberFormatException("You didn't specify "+errStr+".");}
    return(val);
  }
public static double processReqPositiveInputParam (String paramKey, String param,
						String paramDescr,
						Hashtable errors)
	throws NumberFormatException {
    String error;
    double val = 0;
    if (param != null && !param.equals("")) {
      try {
        val = (new Double(stripPositiveNumString(param))).doubleValue();
        return(val);
        }
      catch (NumberFormatException e) {
	error = "Invalid entry for " + paramDescr + ". Please enter a number.";
        }
      }
    else {error = "You didn't specify " + paramDescr + ".";}
    errors.put("_error_" + paramKey, error);
    return(val);
  }
public static Hashtable queryStrToHash(String argStr, Hashtable hash) {
    StringTokenizer st =  new StringTokenizer(argStr, "&");
    String tok = "";
    while (st.hasMoreTokens()) {
      tok = (String)st.nextToken();
      // Check for a trailing equals sign
      if (tok.indexOf('=') > 0) {
        if (tok.endsWith("=")) {
           hash.put(tok.substring(0, tok.length() - 1), "");
           continue;
           }
        hash.put(tok.substring(0, tok.indexOf('=')), tok.substring(tok.indexOf('=') + 1, tok.length()));
        }
      }
    return(hash);
  }
public static Hashtable requestToFilteredQueryHash(HttpServletRequest request, String prefix) {
    Hashtable queryHash = new Hashtable();
    String name;
    Enumeration parameterNames = request.getParameterNames();
    while (parameterNames.hasMoreElements()) {
      name = (String)parameterNames.nextElement();
      if (!name.startsWith(prefix))
        queryHash.put(name, request.getParameter(name));
      }
    return(queryHash);
  }
public static Hashtable requestToQueryHash(HttpServletRequest request) {
    Hashtable queryHash = new Hashtable();
    String name;
    Enumeration parameterNames = request.getParameterNames();
    while (parameterNames.hasMoreElements()) {
      name = (String)parameterNames.nextElement();
      queryHash.put(name, request.getParameter(name));
      }
    return(queryHash);
  }

public static String stripNumString (String input) {
    StringBuffer value = new StringBuffer();
    char c;
    StringCharacterIterator iterator = new StringCharacterIterator(input);
    c = iterator.first();
    while (c != CharacterIterator.DONE) {
      if ((c <= '9' && c >= '0') || (c == '.' || c == '-'))
        value.append(c);
      c = iterator.next();
      }
    return(value.toString());
  }
public static String stripPositiveNumString (String input) {
    StringBuffer value = new StringBuffer();
    char c;
    StringCharacterIterator iterator = new StringCharacterIterator(input);
    c = iterator.first();
    while (c != CharacterIterator.DONE) {
      if ((c <= '9' && c >= '0') || c == '.')
        value.append(c);
      c = iterator.next();
      }
    return(value.toString());
  }
public static void userError(PrintWriter out, Hashtable queryHash,
			     String errorPage, String includeRoot) throws IOException {
    out.print(walkTemplate(queryHash, errorPage, includeRoot));
    out.close();
  }

public static void userError(HttpServletResponse response, boolean respContentTypeIsSet, Hashtable queryHash,
			     String errorPage, String includeRoot) throws IOException {
    if (!respContentTypeIsSet) {
      response.setContentType("text/html");
      }
    PrintWriter out = response.getWriter();
    userError(out, queryHash, errorPage, includeRoot);
  }

public static boolean validateTemplateFile(String fname) {
     if (fname.indexOf("..") >= 0 || 
         fname.indexOf("etc/") >= 0 || 
         fname.indexOf("passwd") >= 0) {
       return false;
     }
     for (int i = 0; i < tmplFileExt.size(); i++) {        
        String ext = (String)tmplFileExt.elementAt(i);
        if (fname.endsWith(ext)) {
          if (!fname.startsWith("http")) {
            return true;
          }
          for (int j = 0; j < allowedDamains.size(); j++) {        
            String domain = (String)allowedDamains.elementAt(j);
            if ( fname.substring(7).startsWith(domain)) {
              return true;
            }
          }
        }
     }
     return false;
   }

public static String walkStringTemplate(Hashtable queryHash, String template, String inclRoot) {
    return(walkStringTemplate(queryHash, template, "<>", false, inclRoot));
  }

public static String walkStringTemplate(Hashtable queryHash, String template, String delims,
				  boolean parseDefault, String inclRoot) {
    HtmlTemplateParser parser;
   try {
      parser = new HtmlTemplateParser(queryHash, delims, parseDefault);
      if (inclRoot != null && !inclRoot.equals(""))
        parser.setIncludeRoot(inclRoot);
      parser.walk(template);
      return(parser.getOutput());
      }
  catch (InvocationTargetException ex) {
    return("<HTML><BODY>Exception: "+ex.toString()+"<br>"
    +"Exception: "+ex.getTargetException().toString()
    +". If you see this message, please notify the webmaster.</BODY></HTML>");
      }
    catch (Exception ex) {
    return("<HTML><BODY>Exception: "+ex.toString()
    +". If you see this message, please notify the webmaster.</BODY></HTML>");
      }
}

  /**
   * Call the HTML parser.
   */
public static String walkTemplate(Hashtable queryHash, String template, String inclRoot) {
  return(walkTemplate(queryHash, template, "<>", false, inclRoot));
}

public static String walkTemplate(Hashtable queryHash, String template, String delims,
								  boolean parseDefault, String inclRoot) {
  HtmlTemplateParser parser;
  try {
    parser = new HtmlTemplateParser(queryHash, delims, parseDefault);
    if (inclRoot != null && !inclRoot.equals("")) {
      parser.setIncludeRoot(inclRoot);
    }
    if (template.toLowerCase().startsWith("http")) {
      parser.walk(new URL(template));
    } else {
      parser.walk(template, true);
    }
    return(parser.getOutput());
  }
  catch (InvocationTargetException ex) {
    return("<HTML><BODY>Exception: "+ex.toString()+"<br>"
                +"Exception: "+ex.getTargetException().toString()
                +". If you see this message, please notify the webmaster.</BODY></HTML>");
  }
  catch (Exception ex) {
    return("<HTML><BODY>Exception: "+ex.toString()
                +". If you see this message, please notify the webmaster.</BODY></HTML>");
  }
}

}
