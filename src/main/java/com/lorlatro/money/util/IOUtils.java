package com.lorlatro.money.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;

/**
 * Various IO utilities for HTTP servers.
 * 
 */
public class IOUtils {	

  /**
   * Take each character in a String, compare it to a set of valid 
   * characters, and return a new String with any invalid chars removed.
   * This resulting String is suitable for converting to a number.
   * 
   * @param   str  String to check.
   * @return  String with only valid characters for a number.
   */
  public static String formatNumString(String str) {
    // Keeps only digits, '.' and '-', wherever they occur: "$1,234.50" gives "1234.50" and "1e5"
    // gives "15". The result can still fail to parse, as "1.2.3" or "5-" do, and callers turn that
    // into a NumberFormatException.
    StringBuffer value = new StringBuffer();
    char curChar;
    StringCharacterIterator iterator;

    iterator = new StringCharacterIterator(str);

    // On an empty string first() already returns DONE, so the result is empty.
    curChar = iterator.first();
    while (curChar != CharacterIterator.DONE) {
      if (curChar <= '9' && curChar >= '0' || curChar == '.' || curChar == '-')
        value.append(curChar);

      curChar = iterator.next();
    }
    return value.toString();
  }



  /**
   * Take each character in a String, compare it to a set of valid 
   * characters, and return a new String with any invalid chars removed.
   * This resulting String is suitable for converting to a number.
   * 
   * @param   str  String to check.
   * @return  String with only valid characters for a number.
   */
  public static String formatPositiveNumString(String str) {
    // Same filter without '-', so a sign is dropped rather than rejected: "-5" gives "5".
    StringBuffer value = new StringBuffer();
    char curChar;
    StringCharacterIterator iterator;

    iterator = new StringCharacterIterator(str);

    curChar = iterator.first();
    while (curChar != CharacterIterator.DONE) {
      if (curChar <= '9' && curChar >= '0' || curChar == '.'){
        value.append(curChar);
      }

      curChar = iterator.next();
    }

    return value.toString();
  }



  /**
   * Tries to get a template from the web server's local cache.  This way
   * we don't have to re-load templates from files all the time.
   * 
   * @param     cache - hash map cache of templates
   * @param     templateFullName - name of template
   * @return    String content of the template
   */
  public static String getCachedTemplate(
    Hashtable cache, String templateFullName)
            throws IOException, MalformedURLException {
    // Hashtable takes no null keys, so a null name throws NullPointerException.
    String template = null;

    //check if template in cache
    if (cache.containsKey(templateFullName))
      template = (String)cache.get(templateFullName);

    //if not retrieve template and put in cache
    if (template == null || template.equals("")) {
      // An empty cached template counts as a miss and is loaded again. If loading throws, nothing
      // is stored and the exception reaches the caller.
      template = getTemplate(templateFullName);
      cache.put(templateFullName, template);
    }

    return template;
  }



  /**
   * This method reads any type of data from the specified InputStream
   * and returns it as a byte array. It calls read on the input stream
   * until end of stream is returned.
   *
   * @param theIS  The input stream to read.
   * @return       A byte array containing the stream data.
   * @exception    IOException  Problem talking to the input stream.
   */
  static byte[] getInputStreamData(InputStream theIS) throws IOException {
    // The result grows by exactly the bytes read on each pass: a 10000-byte stream read as 4096,
    // 4096 and 1808 bytes grows it to 4096, 8192, then 10000. Every pass copies all data gathered
    // so far.
    byte[] retBuf = new byte[0]; // Return buffer
    byte[] inBuf = new byte[4096]; // Input buffer
    int inc; // Number of bytes read on last pass


    // Only -1 ends the loop. The stream is left open for the caller to close.
    while ((inc = theIS.read(inBuf)) >= 0) {

      byte[] tmpBuf = new byte[retBuf.length + inc]; //extend result buffer

      //copy last result and new chunk-read into new result buffer
      System.arraycopy(retBuf, 0, tmpBuf, 0, retBuf.length);
      System.arraycopy(inBuf, 0, tmpBuf, retBuf.length, inc);
      retBuf = tmpBuf;
    }
    return retBuf;
  }



  /**
   * Reads in template from file or HTTP URL, returns as String.
   * 
   * @param  templatefile  Filename or URL of template.
   * @return String representing the file, now in memory.
   */
  public static String getTemplate(String templatefile)
          throws IOException, MalformedURLException {
    StringBuffer template = new StringBuffer();

    if (!templatefile.toLowerCase().startsWith("http")) {
      //read in file
      if (!validateTemplateFile(templatefile))
        throw new IOException("You are not allowed to access file: " +
                templatefile);

      // read template into String
      FileInputStream in = new FileInputStream(templatefile);
      byte buffer[] = new byte[4096];
      int read;
      while ((read = in.read(buffer)) > 0) {
        template.append(new String(buffer, 0, read));
      }
      in.close();
    } else { //read url from network
      template.append(new String(getURL(templatefile)));
    }

    return template.toString();
  }



  /**
   * getURL - Get contents of specified URL.
   */
  public static byte[] getURL(String fullURL)
          throws IOException, MalformedURLException {

    URL theURL = new URL(fullURL);
    // The cast assumes an http or https URL; other schemes give a ClassCastException.
    HttpURLConnection con = (HttpURLConnection) theURL.openConnection();
    // getResponseCode sends the request and reads the status; these three results are not used.
    con.getResponseCode();
    con.getResponseMessage();
    con.getContentLength();
    // HttpURLConnection's getInputStream throws IOException for error statuses such as 404, so a
    // failed fetch surfaces as an exception, not as an error page body.
    InputStream input = con.getInputStream();
    byte[] pagebuf = getInputStreamData(input);
    input.close();
    con = null;

    return pagebuf;
  }



  /**
   * getURLPostArgs - POST the given args, joined with '&', to the specified
   * URL and get the contents of the response.
   */
  public static byte[] getURLPostArgs(String urlStr, String[] args)
          throws IOException, MalformedURLException {

    URL theURL = new URL(urlStr);
    HttpURLConnection con = (HttpURLConnection) theURL.openConnection();
    // Method and output flag must be set before getOutputStream connects.
    con.setRequestMethod("POST");
    con.setDoOutput(true);

    //write post args to URL
    OutputStream out = con.getOutputStream();

    // Args are joined as given, with no URL encoding, and at least one is required: {"a=1", "b=2"}
    // sends "a=1&b=2\n".
    String argStr = args[0];
    for (int i = 1; i < args.length; i++) argStr += ("&" + args[i]);

    out.write((argStr + "\n").getBytes());
    // The body must be written and closed before the response is requested below.
    out.close();

    con.getResponseCode();
    con.getResponseMessage();
    con.getContentLength();
    InputStream input = con.getInputStream();
    byte[] pagebuf = getInputStreamData(input);
    input.close();
    con = null;

    return pagebuf;
  }



  /**
   * Given a Properties object (insertions), this function goes through an HTML 
   * template file and inserts each value of the Properties object where its 
   * key (which should be in double-curly-braces or tilde-sign format, such as 
   * {{mykey}} or ~mykey~ or `mykey`) is encountered in the template file.
   * It returns the new String with all the insertions in place.
   *
   * <PRE>
   * In this example, the input file contains the lines:
   *  <P>My name is {{name}}.
   *  <BR>I have {{number}} tigers in my tank.
   *
   * It will output the lines:
   *  <P>My name is Jane Sample.
   *  <BR>I have 6 tigers in my tank.
   *
   * if you do this:  
   *  String output = insertInTemplate(inprops,"~{}`","input.html");
   *
   * with this:
   *  Properties inprops = new Properties();
   *  inprops.setProperty("~name~","Jane Sample");
   *  inprops.setProperty("`number`","6");
   *
   *
   * Note the difference in delim format: curly braces: "~{}`" whereas
   * this: "{~`}"  would do:
   *
   *  Properties inprops = new Properties();
   *  inprops.setProperty("{name}","Jane Sample");
   *  inprops.setProperty("`number`","6");
   *  String output = insertInTemplate(inprops,"{~`}","input.html");
   *
   * </PRE>
   * 
   * @param  insertions    Properties object containing key/value collection
   * @param  delimiters   delimiters for template markup tokens
   * @param  templatefile  filename of template to read and parse
   * @return String with inserted tokens
   */
  public static String insertInFileTemplate(
    Properties insertions, String delimiters, String templatefile)
            throws IOException, MalformedURLException {

    StringBuffer template = new StringBuffer();

    if (!templatefile.toLowerCase().startsWith("http")) {
      // read file
      if (!validateTemplateFile(templatefile))
        throw new IOException("You are not allowed to access file: " +
                templatefile);

      // read template into String
      FileInputStream in = new FileInputStream(templatefile);
      byte buffer[] = new byte[4096];
      int read;
      while ((read = in.read(buffer)) > 0) {
        template.append(new String(buffer, 0, read));
      }
      in.close();

    } else { //read url from network
      template.append(new String(getURL(templatefile)));
    }

    // Delimiters come back as one-character tokens, so a key is matched against the text between
    // delimiter characters and never contains one. On a match, one delimiter before it is dropped
    // and one after it is skipped. With "~", "Hi ~name~!" gives "Hi " + value + "!"; with "{}",
    // "{{name}}" keeps one brace on each side.
    StringTokenizer strTok = new StringTokenizer(template.toString(), delimiters, true);
    // The extra tenth is only an initial capacity; 1000 characters start at 1100.
    StringBuffer outstr = new StringBuffer(template.length() +
            (int) (0.1 * template.length()));

    String curTok = "";

    while (strTok.hasMoreTokens()) {
      curTok = strTok.nextToken();

      // A matched key is either first or right after a delimiter token, so deleteCharAt removes
      // that delimiter. Keys must not share a delimiter: in "~a~b~" the middle '~' is skipped
      // after a, and b then removes the last character of a's value.
      if (insertions.containsKey(curTok)) {
        // A non-String value in the Properties yields the "" default.
        curTok = insertions.getProperty(curTok, "");
        if (outstr.length() > 0)
          outstr.deleteCharAt(outstr.length() - 1);

        // A key at the end of the text has no closing delimiter to skip.
        if (strTok.hasMoreTokens())
          strTok.nextToken();
      }

      outstr.append(curTok);
    }

    return outstr.toString();
  }



  /**
   * Quick hack function to handle HTML form inputs as well.
   */
  public static String insertInFormTemplate(
    Properties insertions, String delimiters, String template) {

    // Same substitution as insertInFileTemplate on a template already in memory, plus option
    // tokens of the form name|value|checked or name|value|selected. '|' must not be one of the
    // delimiters.
    StringTokenizer strTok = new StringTokenizer(template, delimiters, true);
    StringBuffer outstr = new StringBuffer(template.length() +
            (int) (0.1 * template.length()));

    String curTok = "";
    String name = "";
    String value = "";

    while (strTok.hasMoreTokens()) {
      curTok = strTok.nextToken();

      if (insertions.containsKey(curTok)) { //sub in single token
        curTok = insertions.getProperty(curTok, "");
        if (outstr.length() > 0)
          outstr.deleteCharAt(outstr.length() - 1);

        if (strTok.hasMoreTokens())
          strTok.nextToken();
      } else if (curTok.indexOf('|') >= 0) { //check for select/check/etc.
        // The expected value is the text between the first and last '|'. With color="Red",
        // "{color|red|selected}" becomes "SELECTED" and a different value gives "". Both the value
        // comparison and the suffix test ignore case.
        name = curTok.substring(0, curTok.indexOf('|'));

        // If name has no insertion, the token and its delimiters stay in the output unchanged.
        if (insertions.containsKey(name)) { //insert option def
          value = insertions.getProperty(name, "");

          if (!value.equalsIgnoreCase(
                  curTok.substring(curTok.indexOf('|') + 1,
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
      }

      outstr.append(curTok);
    }

    return outstr.toString();
  }



  /**
   * Given a Hashtable (insertions), this function goes through an HTML 
   * template file and inserts each value of the Hashtable where its 
   * key (which should be in double-curly-braces format, such as 
   * {{mykey}}) is encountered in the template file.
   * It returns the new String with all the insertions in place of the tokens.
   *
   * <PRE>
   * In this example, the input file contains the lines:
   *  <P>My name is {{name}}.
   *  <BR>I have {{number}} tigers in my tank.
   *
   * It will output the lines:
   *  <P>My name is Jane Sample.
   *  <BR>I have 12 tigers in my tank.
   *
   * if you do this:  insertInTemplate(inprops,"{}","input.html");
   * with this:
   *  Hashtable inprops = new Hashtable();
   *  inprops.put("{name}","Jane Sample");
   *  inprops.put("{number}","12");
   *
   *
   * Note the difference in delim format: curly braces: "{}" whereas
   * this { " }  would do:
   *
   *  Hashtable inprops = new Hashtable();
   *  inprops.put("name","Jane Sample");
   *  inprops.put("number","12");
   *
   *  insertInTemplate(inprops,"{{}}","input.html");
   * </PRE>
   * 
   * @param  insertions    Hashtable containing key/value collection
   * @param  delimiters   delimiters for template markup tokens
   * @param  template  template to read and parse
   * @return String with inserted tokens
   */
  public static String insertInTemplate(
    Hashtable insertions, String delimiters, String template) {

    // Without returned delimiters, every delimiter character in the template is dropped, not just
    // those around keys. With "{}", "Hi {name}! {x}" gives "Hi " + value + "! x" when x is no key.
    StringTokenizer strTok = new StringTokenizer(template, delimiters);
    StringBuffer outstr = new StringBuffer(template.length() +
            (int) (0.1 * template.length()));

    String curTok = "";

    while (strTok.hasMoreTokens()) {
      curTok = strTok.nextToken();

      // Values must be Strings; any other type fails the cast.
      if (insertions.containsKey(curTok))
        curTok = (String) insertions.get(curTok);

      outstr.append(curTok);
    }

    return outstr.toString();
  }



  /**
   * Given a Properties object (insertions), this function goes through an HTML 
   * template String and inserts each value of the Properties object where its 
   * key (which should be in double-curly-braces format, such as 
   * {{mykey}}) is encountered in the template file.
   * It returns the new String with all the insertions in place.
   *
   * <PRE>
   * In this example, the input file contains the lines:
   *  <P>My name is {{name}}.
   *  <BR>I have {{number}} tigers in my tank.
   *
   * It will output the lines:
   *  <P>My name is Jane Sample.
   *  <BR>I have 12 tigers in my tank.
   *
   * if you do this:  insertInTemplate(inprops,"{}","input.html");
   * with this:
   *  Properties inprops = new Properties();
   *  inprops.setProperty("{name}","Jane Sample");
   *  inprops.setProperty("{number}","12");
   *
   *
   * Note the difference in delim format: curly braces: "{}" whereas
   * this { " }  would do:
   *
   *  Properties inprops = new Properties();
   *  inprops.setProperty("name","Jane Sample");
   *  inprops.setProperty("number","12");
   *
   *  insertInTemplate(inprops,"{{}}","input.html");
   * </PRE>
   * 
   * @param  insertions    Properties object containing key/value collection
   * @param  delimiters   delimiters for template markup tokens
   * @param  template  template string to parse
   * @return String with inserted tokens
   */
  public static String insertInTemplate(
    Properties insertions, String delimiters, String template) {

    // Delimiters are dropped everywhere, as in the Hashtable version; a non-String value becomes
    // "".
    StringTokenizer strTok = new StringTokenizer(template, delimiters);
    StringBuffer outstr = new StringBuffer(template.length() +
            (int) (0.1 * template.length()));

    String curTok = "";

    while (strTok.hasMoreTokens()) {
      curTok = strTok.nextToken();

      if (insertions.containsKey(curTok)) {
        curTok = insertions.getProperty(curTok, "");
      }

      outstr.append(curTok);
    }

    return outstr.toString();
  }




  /**
   * Take a template string or filename and insert the values of the select
   * tokens.
   * 
   * @param  query      Properties object to get values from
   * @param  template   String or template filename
   * @param  delimiters template tags (e.g., "{}" or "{{}}")
   * @return Parsed template with inserted values
   */
  public static String parseTemplate(
    Properties query, String template,String delimiters) throws IOException {
    // Argument order differs from insertInFileTemplate: here template comes before delimiters.
    String outStr = "";

    // Read failures become an HTML notice returned as the result, so callers get a String either
    // way. A file rejected by validateTemplateFile lands in the second branch.
    try {
      outStr = insertInFileTemplate(query, delimiters, template);
    } catch (FileNotFoundException e) {
      outStr = "<p>Can't find template file: " + template +
              ". If you see this message, please notify the webmaster.";
    } catch (IOException e) {
      outStr = "<p>Problem reading template: " + template +
              ". If you see this message, please notify the webmaster.";
    }

    return outStr;
  }



  /**
   * Take a template file and output to the servlet stream the parsed file.
   * 
   */
  public static void parseTemplate(
    ServletOutputStream out, Properties query,
            String template,String delimiters) throws IOException {

    // Errors are printed to the client as an HTML notice in place of the page.
    try {
      out.print(insertInFileTemplate(query, delimiters, template));
    } catch (FileNotFoundException e) {
      out.print("<p>Can't find template file: " + template + ".");
      out.print(" If you see this message, please notify the webmaster.");
    } catch (IOException e) {
      out.print("<p>Problem reading template: " + template + ".");
      out.print(" If you see this message, please notify the webmaster.");
    }
  }



  /**
   * Convert input parameter to a double if possible, and return 0
   * otherwise.
   * 
   * @param     param - query argument to process
   * @param     errStr - String name of field for error message
   * @return    input as double
   */
  public static double processInputParam(String param, String errStr)
          throws NumberFormatException {
    // Blank or null input means 0.0. Anything else goes through formatNumString first, so "$1,200"
    // gives 1200.0, and input with no digits, such as "abc", throws with the field name in the
    // message.
    if (param != null && !param.trim().equals(""))
      try {
        return (new Double(formatNumString(param))).doubleValue();
      } catch (NumberFormatException e) {
        throw new NumberFormatException("Invalid entry for " + errStr +
                ". Please enter a number.");
      }
    else
      return 0.0;
  }



  /**
   * Convert input parameter to a double if possible, and return 0
   * otherwise.
   * 
   * @param     param - query argument to process
   * @param     errStr - String name of field for error message
   * @return    input as double
   */
  public static double processPositiveInputParam(String param, String errStr)
          throws NumberFormatException {
    // As processInputParam, but through formatPositiveNumString: "-3" gives 3.0.
    if (param != null && !param.trim().equals(""))
      try {
        return (new Double(formatPositiveNumString(param))).doubleValue();
      } catch (NumberFormatException e) {
        throw new NumberFormatException("Invalid entry for " + errStr +
                ". Please enter a number.");
      }
    else
      return 0.0;
  }



  /**
   * If input parameter is not valid, throw a NumberFormatException 
   * containing an error message appropriate to send to the client.
   * 
   * @param     param - query argument to process
   * @param     errStr - String name of field for error message
   * @return    input as double
   */
  public static double processReqInputParam(String param, String errStr)
          throws NumberFormatException {
    // Only null and "" count as missing. Whitespace-only input passes this check, filters to ""
    // and throws the "Invalid entry" message instead.
    if (param != null && !param.equals(""))
      try {
        return (new Double(formatNumString(param))).doubleValue();
      } catch (NumberFormatException e) {
        throw new NumberFormatException("Invalid entry for " + errStr +
                ". Please enter a number.");
      }
    else {
      throw new NumberFormatException("You didn't specify " + errStr + ".");
    }

  }



  /**
   * Convert input parameter to a positive double if possible; if it is
   * missing or not valid, throw a NumberFormatException containing an
   * error message appropriate to send to the client.
   * 
   * @param     param - query argument to process
   * @param     errStr - String name of field for error message
   * @return    input as double
   */
  public static double processReqPositiveInputParam(String param, String errStr)
          throws NumberFormatException {
    // Same rules as processReqInputParam, with the minus sign dropped: "-3" gives 3.0.
    if (param != null && !param.equals(""))
      try {
        return (new Double(formatPositiveNumString(param))).doubleValue();
      } catch (NumberFormatException e) {
        throw new NumberFormatException("Invalid entry for " + errStr +
                ". Please enter a number.");
      }
    else {
      throw new NumberFormatException("You didn't specify " + errStr + ".");
    }

  }



  /**
   * Method to parse string formatted like this:
   *   x=1&y=2&z=3
   * into a Hashtable where all x,y,z keys can be accessed.
   * Works for HTTP GET and POST queries.
   * 
   * @param  argStr  String to parse.
   * @param  hash    Hashtable object to put values into.
   * @return         original Hashtable with new values added.
   */
  public static Hashtable queryStrToHash(String argStr, Hashtable hash) {
    // StringTokenizer skips empty pieces, so "a=1&&b" yields a="1" and b="". Nothing is
    // URL-decoded, the key ends at the first '=' ("a=b=c" gives a="b=c"), and later duplicates
    // overwrite earlier ones in the caller's table.
    StringTokenizer st = new StringTokenizer(argStr, "&");
    String tok = "";


    while (st.hasMoreTokens()) {
      tok = st.nextToken();

      // handle case of no input after '='
      if (tok.endsWith("="))
        hash.put(tok.substring(0, tok.length() - 1), "");
      else if (tok.indexOf('=') < 0) // a bare flag has an empty value
        hash.put(tok, "");
      else
        hash.put(tok.substring(0, tok.indexOf('=')),
                tok.substring(tok.indexOf('=') + 1, tok.length()));
    }

    return hash;
  }



  /**
   * Reject filenames containing "..", "etc/" or "passwd", and accept only
   * .html, .tmpl, .tpl and .shtml files.
   */
  public static boolean validateTemplateFile(String fname) {
    // These are plain case-sensitive substring and suffix tests: "page.HTML" and "mypasswd.html"
    // are both rejected.
    if (fname.indexOf("..") >= 0 || fname.indexOf("etc/") >= 0 ||
            fname.indexOf("passwd") >= 0)
      return false;
    else if (!fname.endsWith(".html") && !fname.endsWith(".tmpl") &&
            !fname.endsWith(".tpl") && !fname.endsWith(".shtml"))
      return false;
    else
      return true;
  }
}
