package com.lorlatro.money.calculators;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Contains routines for handling reading in
 * and handing off of data to and from html
 * templates.
 **/
public class ParseUtils {
    /**
     * Inserts data into a template string. You can specify the
     * characters that comprise the delimiters.
     *
     * @param strkey the string to replace
     * @param delim the delimiters
     * @param strrep the replacement string
     * @param s the template string
     * @return the resulting string
     **/
    public static String insertInTemplate (String strkey, String delim, String strrep, String s) {
        // Each character of delim is a separator, and separators never reach the output. E.g.
        // "Rate: %rate% pa" with delim "%" and "rate" replaced by "6" gives "Rate: 6 pa". Adjacent
        // delimiters yield no empty token.
        StringTokenizer st = new StringTokenizer (s, delim);
        String newstr = "";
        String str = "";

        while (st.hasMoreTokens()) {
            str = st.nextToken();

            // Only a whole token equal to strkey is replaced, at every occurrence.
            if (str.equals(strkey) ) {
                newstr = newstr + strrep;
            } else {
                newstr = newstr + str;
            }
        }

        return newstr;
    }

    /**
     * Inserts data into a template string. You can specify the
     * characters that comprise the delimiters.
     *
     * @param nvpairs the name/value pairs to insert
     * @param delim the delimiters
     * @param s the template string
     * @return the resulting string
     **/
    public static String insertInTemplate (Properties nvpairs, String delim, String s)
                                        throws IOException {
        StringTokenizer st = new StringTokenizer (s, delim);
        String newstr = "";
        String str = "";
        String str2 = "";

        while (st.hasMoreTokens()) {

            Enumeration keys = nvpairs.keys();

            str = st.nextToken();

            // All keys are scanned for every token, and a value just substituted is compared
            // against the keys still to come.
            while (keys.hasMoreElements()) {
                str2 = (String) keys.nextElement();
                if (str2.equals(str)) {
                    str = nvpairs.getProperty (str2, "");
                }
            }
            newstr = newstr + str;
        }

        return newstr;
    }

    public static String insertInFileTemplate (
                        String strkey,
                        String delim,
                        String strrep,
                        String filename) 
                        throws IOException {
        FileInputStream finput = new FileInputStream (filename);
        BufferedReader reader = new BufferedReader (new InputStreamReader(finput));
        String s = "";
        String line = "";

        // read file in from disk
        while ( (line = reader.readLine ()) != null) {
            // readLine strips line endings, so lines are joined with no separator between them.
            s = s + line;
        }
        reader.close ();
        finput.close ();

        // tokenize on delim and do insertions
        StringTokenizer st = new StringTokenizer (s, delim);
        String newstr = "";
        String str = "";

        while (st.hasMoreTokens()) {
            str = st.nextToken();
            if (str.equals(strkey) ) {
                newstr = newstr + strrep;
            } else {
                newstr = newstr + str;
            }
        }
        return newstr;
    }

    public static String insertInFileTemplate (Properties nvpairs, String delim, String filename)
                                throws IOException{
        FileInputStream finput = new FileInputStream (filename);
        BufferedReader reader = new BufferedReader (new InputStreamReader(finput));
        String s = "";
        String line = "";
        String str = "";
        String str2 = "";

        // read file in from disk
        while ( (line = reader.readLine ()) != null) {
            s = s + line;
        }
        reader.close ();
        finput.close ();

        // tokenize on delim and do insertions
        StringTokenizer st = new StringTokenizer (s, delim);
        String newstr = "";
        str = "";

        while (st.hasMoreTokens()) {

            Enumeration keys = nvpairs.keys();

            str = st.nextToken();
            while (keys.hasMoreElements()) {
               str2 = (String) keys.nextElement();
               if (str2.equals(str)) {
                    str = nvpairs.getProperty (str2, "");
               }
            }
            newstr = newstr + str;
        }

        return newstr;
    }

    /**
     * Nothing is URL-decoded, so "+" and "%xx" stay as written. The split is at the first "=", so
     * later "=" signs stay in the value. For a repeated name the last value wins. E.g. "a=1&b=&c"
     * gives a=1, b="", c="".
     */
    public static Hashtable queryStringToHashtable (String qs) {
        Hashtable ts = new Hashtable();
        StringTokenizer st = new StringTokenizer (qs, "&");
        String str = "";
        while (st.hasMoreTokens()) {
            str = st.nextToken();
            // A pair ending in "=" takes everything before the final "=" as its name, e.g. "x=y="
            // gives name "x=y" with an empty value.
            if (str.endsWith("=")) { // if value is empty
                ts.put (str.substring(0, str.length() - 1), "");
                System.out.println (str.substring(0, str.length() - 1));
            } else if (str.indexOf('=') < 0) { // a bare flag has an empty value
                ts.put (str, "");
            } else {
                ts.put (str.substring(0, str.indexOf('=')), str.substring(str.indexOf('=') + 1, str.length()));
                System.out.println (str.substring(0, str.indexOf('=')));
                System.out.println (str.substring(str.indexOf('=') + 1, str.length()));
            }
        }
        return ts;
    }
}
