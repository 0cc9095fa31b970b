package com.zentetec.servlet.tools;

import com.zentetec.servlet.tools.util.Config;
import com.zentetec.servlet.tools.util.IOUtils;

import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * This is the base class for all servlet classes that deploy tools via the Web. ToolServlet serves
 * the features common to all tools: the parsing of information in the servlet config, and the
 * maintenance of a cache where tool templates are stored so that they can be reused. It also
 * declares the tool specific initTool() method, which is called whenever the servlet is
 * initialized.
 * 
 */
public abstract class ToolServlet extends HttpServlet {
  protected String         fileRoot;             // Root for all tool related static files
                                                  // ("money.tools.fileroot" in the config).

  protected String         includeRoot;

  protected String         appId;                // Id to be used for this application in case of
                                                  // errors.

  protected String         defErrorPage;         // Error page to be displayed if an error should
                                                  // occurr.
  protected boolean        scenariosEnabled;     // Determines whether scenario analysis
                                                  // calculations are enabled.
  protected Hashtable      cache = null;         // Template cache


/**
 * Returns the application id.
 *
 * @return appId	The application id.
 */
  public String getAppId() {
    return appId;
  }

/**
 * Returns the default name of the error template page served when an error occurs.
 *
 * @return defErrorPage	The name of the error page.
 */
  public String getDefErrorPage() {
    return defErrorPage;
  }

/**
 * Returns the root path for the location of all tool related static files.
 *
 * @return fileRoot	The root path for the tool related static files.
 */
  public String getFileRoot() {
    return fileRoot;
  }

/**
 * Returns the root path for the location of all tool related included pages.
 *
 * @return includeRoot The root path for the tool related include files.
 */
  public String getIncludeRoot() {
    return includeRoot;
  }

/**
 * Returns true if scenario calculations are enabled.
 *
 * @return scenariosEnabled  True if the scenario calculations are enabled.
 */
  public boolean getScenariosEnabled() { 
    return scenariosEnabled; 
  }

/**
 * Handles scenario analysis for the given page; implemented by the subclasses.
 *
 * @throws Exception
 */
  protected abstract Hashtable handleScenarios(int pageToServe, Hashtable requestHash,
                                               HttpServletRequest req) throws Exception;


 /**
  * Reads the config parameters, sets the values that were not already set
  * and creates the cache.
  */
  public void init(ServletConfig conf) throws ServletException {
    // Must come first so the ServletConfig is stored before anything reads it.
    super.init(conf);
    Hashtable configParams = Config.getConfigParameters(conf);

    if (appId == null) {
      // The default appId is the lowercased simple class name: "class com.x.LoanTool" gives
      // "loantool". A nested class gives "outer$inner", and a class in the default package keeps
      // the "class " prefix.
      String potentialAppId = this.getClass().toString();
      potentialAppId = 
            (potentialAppId.substring(potentialAppId.lastIndexOf('.')+1)).toLowerCase();
      appId = IOUtils.getHashValue(configParams, "money.appid", potentialAppId);

    }

    // Values already set through the setters are not overridden.
    if (includeRoot == null) {
      includeRoot = IOUtils.getHashValue(configParams, "money.includeroot", "");
    }

    if (fileRoot == null) {
      fileRoot = IOUtils.getHashValue(configParams, "money.tools.fileroot", "");
    }
    if (defErrorPage == null) {
      // The default depends on fileRoot, so fileRoot must be resolved before it.
      defErrorPage = IOUtils.getHashValue(configParams, "money.tools.errorpage", fileRoot + "errorpage.html");
    }

    String scenariosValue = IOUtils.getHashValue(configParams, "scenariosEnabled", "false");
    // Any trimmed value starting with "true" enables scenarios, such as "trueish". The check is
    // case-sensitive, so "TRUE" disables them.
    if (scenariosValue.trim().startsWith("true")) {
      scenariosEnabled = true;
    } else {
      scenariosEnabled = false;
    }

    // Runs after appId and the roots are set, because subclasses build their defaults from them.
    // cache is still null at this point.
    initTool(configParams);

    // Create template cache.
    cache = new Hashtable(10);
  }

  /**
   * Called once from init(). Fields already set through setters should be kept.
   */
  protected abstract void initTool(Hashtable configParams);

/**
 * Sets the application id.
 *
 * @param s  The id name
 */
  public void setAppId(String s) {
    appId = s;
  }


/**
 * Sets the default error page name served whenever an error occurs.
 *
 * @param s	The filename of the error page.
 */
  public void setDefErrorPage(String s) {
    defErrorPage = s;
  }

/**
 * Sets the root path for all tool related static files.
 *
 * @param s  The root path for the static files.
 */
  public void setFileRoot(String s) {
    fileRoot = s;
  }

/**
 * Sets the root path for all tool related files for inclusion files.
 *
 * @param s  The root path for the static files.
 */
  public void setIncludeRoot(String s) {
    includeRoot = s;
  }

/**
 * Enables or disables scenario calculations.
 *
 * @param b		True to enables the scenario features.
 */
  public void setScenariosEnabled(boolean b) {
    scenariosEnabled=b;
  }

}
