package com.zentetec.servlet.tools;

import com.zentetec.servlet.tools.util.Config;
import com.zentetec.servlet.tools.util.IOUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Provides access to style definitions for the tools. Run time style definitions are loaded in the
 * constructor from the file style.properties under the configured file root and stored in a
 * HashMap. These definitions are accessed via getProperty(). It is also possible to define styles
 * through tokens embedded in templates, which can be processed via method processTemplate().
 * Tokens use the delimiters
 * '${' and '}' to contain values acceptable as input to getProperty(). For example, the use of
 *   ${style:bodyBgColor}
 * in a template would be expanded with the value of getProperty(styleId + ".bodyBgColor"). Style
 * definitions are of two kinds: default and style id specific. In the style definitions file,
 * default definitions are in the format:
 *   default.<tokenName> <value>
 * For example,
 *   default.font.face=Helvetica
 * token definitions specific to a particular style id (ex: "IBM") need to be preceded by the
 * style id. For example:
 *   IBM.title.fontColor=#f00000
 * as well as default definitions, id-specific definitions are optional. If a token is
 * requested, and no id-specific definition is found, a default definition will be grabbed
 * and returned. If no default definition is found either, a built-in default or an empty string
 * is returned.
 * 
 */
public class ToolStyle {
  public static final String STYLE_PREFIX = "style:";
  
  public static final String DEF_STYLE_ID = "default";
  
  public static final String DEF_IMG_PATH = "/images/";
  
  // Singleton
  private static ToolStyle _toolStyle = new ToolStyle();

  private HashMap           _map;

  /**
   * Built eagerly when the class loads, so style.properties is read only once; refresh() is needed
   * to pick up edits.
   */
  private ToolStyle() {
    _map = new HashMap();

    // A missing config or key leaves fileRoot empty, so the relative name "style.properties" is
    // used.
    Hashtable configParameters = Config.getConfigParameters();
    String fileRoot = "";
    if (configParameters != null && configParameters.containsKey("money.tools.fileroot")) {
      fileRoot = (String)configParameters.get("money.tools.fileroot");
    }

    try {
      Properties props = IOUtils.loadProperties(fileRoot + "style.properties");
      Enumeration keys = props.keys();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        String val = props.getProperty(key);
        if (key != null && val != null) {
          _map.put(key, val);
        }
      }
    } catch (IOException e) {
      // Load failures are only logged; lookups then fall back to the built-in values in
      // getProperty().
      System.err.println("Error reading file " + fileRoot + "style.properties. IOException: " + 
                            e.getMessage());
    } catch (Exception e) {
      System.err.println("Error reading file " + fileRoot + "style.properties. Exception: " +
                            e.getMessage());
    } finally {
      if (_map == null) {
        _map = new HashMap();
      }
    }
  }

  /**
   * Returns _map value for given token. Token is of the form styleId + "." + name. For example:
   * "default.scr.bgColor" or "IBM.popupBgColor". If there is no entry for the token with the given
   * ID (in the example "IBM"), the one with the default style ID ("default") will be returned.
   * If neither exists, "imgPath" returns "/images/", names ending in "RowColor" return "#cccccc",
   * names ending in "FontColor" return "#000000", and all others return an empty string.
   * 
   * @param token
   * @return propVal
   */
  public String getProperty(String token) {
    // Lookup order is the exact token, then "default." plus everything after the first dot, then
    // the built-in values. Example: "IBM.title.fontColor" falls back to "default.title.fontColor".
    // A token with no dot falls back to "default." plus the whole token.
    String propVal = (String) _map.get(token);
    String defVal = "";
    try {
      if (propVal == null) {
        defVal = token.substring(token.indexOf('.') + 1);
        propVal = (String) _map.get(DEF_STYLE_ID + "." + defVal);
      }
    } catch (Exception e) {
      // A null token lands here; defVal stays empty, so the result is "".
      System.err.println("Exception in ToolStyle::getProperty() fetching key " + token + ".");
      System.err.println("Exception: " + e.getMessage());
    } finally {
      if (propVal == null) {
        propVal = "";
      }
      // defVal is set only when the exact token was missing, so an exact token defined as empty
      // returns "" without built-ins.
      if (propVal.equals("")) {
        if (defVal.equals("imgPath")) {
          propVal = DEF_IMG_PATH;
        } else if (defVal.endsWith("RowColor")) {
          propVal = "#cccccc";
        } else if (defVal.endsWith("FontColor")) {
          propVal = "#000000";
        }
      }
    }
    // Surrounding whitespace in property values is stripped.
    return propVal.trim();
  }

  public static ToolStyle instance() {
    return _toolStyle;
  }

  /**
   * Process given String object according to given styleId. All portions within delimiters "${" and
   * "}" of the form style:<token> are replaced by the value of getProperty(styleId + "." + token).
   * If styleId is null or empty, the default one ("default") will be used. For example, if styleId
   * is "IBM", '${style:sectionhead.fgColor}' becomes the value of 'IBM.sectionhead.fgColor'. If a
   * token does not start with STYLE_PREFIX, it is just left as is. See getProperty() for more
   * details.
   * 
   * @return s Original String object with replacements.
   */
  public String processTemplate(String text, String styleId) {
    String openDelim = "${";
    String closeDelim = "}";
    // Text without "${" is returned unchanged, without tokenizing.
    if (text.indexOf(openDelim) < 0) {
      return text;
    }
    if (styleId == null || styleId.trim().equals("")) {
      styleId = DEF_STYLE_ID;
    }
    // '$', '{' and '}' are each returned as separate tokens, so "${style:x}" arrives as "$", "{",
    // "style:x", "}".
    StringTokenizer strTok = 
      new StringTokenizer(text, openDelim + closeDelim, true);
    StringBuffer buf = 
      new StringBuffer(text.length() + (int) (0.1 * (double) text.length()));
    String token, prevToken = "";
    while (strTok.hasMoreTokens()) {
      token = strTok.nextToken();
      if (token.startsWith(STYLE_PREFIX)) {
        // A bare "${style:}" leaves the literal text "style:" in place of the token, with its
        // delimiters still removed.
        if (token.length() > STYLE_PREFIX.length()) {
          String styleToken = token.substring(STYLE_PREFIX.length());
          token = getProperty(styleId + "." + styleToken);
        }
        // Drop the "${" delimiter already copied and skip the closing "}".
        if (buf.length() > 0) {
          buf.deleteCharAt(buf.length() - 1);
        }
        if (buf.length() > 0) {
          buf.deleteCharAt(buf.length() - 1);
        }
        if (strTok.hasMoreTokens()) {
          strTok.nextToken();
        }
      }
      buf.append(token);
    }
    return buf.toString();
  }

  public static synchronized void refresh() {
    // Rereads style.properties into a new singleton; code still holding the old instance keeps the
    // old values.
    _toolStyle = new ToolStyle();
  }
}
