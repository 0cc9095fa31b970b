package com.zentetec.servlet.tools;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.zentetec.servlet.tools.util.IOUtils;
import com.lorlatro.servlet.money.util.Config;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the abstract base class for all multipage tool servlets. A multipage tool allows the user
 * to perform calculations. The servlet first presents the user with a template which allows the 
 * user to enter the input data for the calculations, and perhaps to select from several options. 
 * Upon submission of the user input, the calculations are carried out, and the results are 
 * presented in another template (ex. graph and/or tables). At any stage of the tool the user may 
 * be presented with an application error or with a (non error) status message.
 * 
 */
public abstract class MultiPageToolServlet extends ToolServlet {
  /**
   * Template file names are built as stem + page + ".html"; for example, stem "loan" and page "2"
   * give "loan2.html".
   */
  protected String defTemplNameStem;

/**
 * Returns the default template name stem.
 */
  public String getDefTemplNameStem() {
    return defTemplNameStem;
  }

/**
 * Handles user input after the submit button in the screen represented by template number 
 * "_pageToServe" is pressed. The method should call the calculation methods in 
 * the calculator class, and set the parameter "_pageToServe" accordingly to specify
 * which template to be served next.
 * 
 * @param queryHash
 */
  protected abstract void handleInput(Hashtable queryHash);

/** 
 * Default scenario handling: does nothing and returns null.
 */
  protected Hashtable handleScenarios(int pageToServe, Hashtable requestHash, HttpServletRequest req)
    throws Exception {
    return null;
  }

/**
 * Init method, to be executed when the servlet is first deployed. Will
 * initialize a default template namestem, if that was not already defined. This
 * method should be overridden if the inheriting class has any other variable
 * definitions.
 */
  protected void initTool(Hashtable configParams) {
    // Runs from ToolServlet.init() after appId is resolved. A value already set through the setter
    // is kept, and appId is the fallback stem.
    if (defTemplNameStem == null) {
      defTemplNameStem = IOUtils.getHashValue(configParams,
        super.appId + ".template.namestem", super.appId);
    }
    return;
  }

  /**
   * Creates args string formed of parameter/value pairs using hash queryHash.
   * 
   * @param queryHash
   * @return argsStr
   */
  protected String makeArgsStr(Hashtable queryHash) {
    // A null or empty table gives an empty string, never null.
    if (queryHash == null || queryHash.isEmpty()) {
      return "";
    }

    String argsStr = "", key, value;
    Enumeration enumeration = queryHash.keys();

    while (enumeration.hasMoreElements()) {
      try {
        key = (String) enumeration.nextElement();
        // Scenario and control keys are left out, so they are not carried forward in _args.
        if (key.startsWith("scenario") || key.startsWith("_")) {
          continue;
        }
        value = (String) queryHash.get(key);
      } catch (ClassCastException e) {
        continue;
      }

      // Empty values are dropped. Example: {a=1, b="", _x=y} gives "a=1". Pair order follows
      // Hashtable enumeration, not insertion order.
      if (value == null || value.equals("")) {
        continue;
      }
      if (argsStr.equals("")) {
        argsStr += key + "=" + value;
      } else {
        argsStr += "&" + key + "=" + value;
      }
    }
    return argsStr;
  }

/**
 * Instantiates and fills query hash (hereafter called requestHash, because this
 * Hashtable holds the form fields) from a service request.
 * 
 * @param req
 * @return requestHash
 */
  protected Hashtable requestToQueryHash(HttpServletRequest req) {
    Hashtable requestHash = new Hashtable();
    String args;

    // First, fill the hash from the _args value, then overwrite it with the
    // parameters of the request.
    if ((args = req.getParameter("_args")) != null) {
      IOUtils.queryStrToHash(args, requestHash);
    }

    // Move all arguments from the request to the hash table.
    Enumeration params = req.getParameterNames();
    while (params.hasMoreElements()) {
      String lParam = (String) params.nextElement();
      // getParameter() keeps only the first value of a multi-valued parameter. Request values
      // replace any same-named entries taken from _args.
      requestHash.put(lParam, req.getParameter(lParam));
    }

    return requestHash;
  }

 /*
  * MultiPageToolServlet's main method. service() is called at every HTTP request. 
  * Its first argument is the request object, where arguments sent in the request are 
  * put. It also takes a response object, where the calculation results are 
  * supposed to be written.
  */
  public void service(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    // If the _refresh parameter is set, discard the template cache, so that
    // fresh copies of the templates are loaded.
    boolean refresh = (req.getParameter("_refresh") != null);
    if (refresh) {
      super.cache = new Hashtable(10);
    }

    // Set PrintWriter and content type for the responses done in plain text
    PrintWriter   pw;
    boolean closeWriter = false;
    pw = res.getWriter();
    res.setContentType("text/html");

    // Build a query hash from the request object and let the tool handle the input.
    Hashtable requestHash = requestToQueryHash(req);
    // Must run before _pageToServe, _prevPage and the message flags are read, because
    // handleInput() is what sets them.
    handleInput(requestHash);

    // Detect what page to serve next
    String pageToServe = (String) requestHash.get("_pageToServe");
    String prevPage = (String) requestHash.get("_prevPage");

    String templatePath;
    if ( (templatePath = req.getParameter("_templPath")) == null) {
      templatePath = super.fileRoot + appId + "/";
    }

    String templNameStem;
    if ( (templNameStem = req.getParameter("_templNameStem")) == null) {
      templNameStem = this.defTemplNameStem;
    }

    // _appError and _statusMsg end the request only when neither _error nor _warning is set. With
    // either of those set, the previous page is served again.
    if (requestHash.get("_error") == null && requestHash.get("_warning") == null) {
      // If an application error occured, stop execution and display a message to
      // the user
      if (requestHash.get("_appError") != null) {
        pw.print("<h1>Server Error:</h1> Application error: " + 
         (String) requestHash.get("_appError") + ". " + 
         "<p>If you see this message, please notify the webmaster.");
        System.err.println("Application error (appId=" + appId + "): " + 
                           (String) requestHash.get("_appError"));
        if (closeWriter) {
          pw.close();
        }
        return;
      }

      // If the status message is given, only the status message is returned
      if (requestHash.get("_statusMsg") != null) {
        pw.print("<h1>Status Message</h1>" + (String) requestHash.get("_statusMsg"));
        if (closeWriter) {
          pw.close();
        }
        return;
      }
    } else {
      // On an error or warning, serve the previous page again.
      pageToServe = prevPage;
    }

    // Generate the file name of the template to be served next.
    if (!Config.inFolder(super.fileRoot + appId + "/", templatePath + templNameStem + pageToServe + ".html")) {
      templatePath = super.fileRoot + appId + "/";
      templNameStem = this.defTemplNameStem;
    }
    String fullTemplName = templatePath + templNameStem + pageToServe + ".html";

    // Any _tabs value other than "active", including none at all, marks the tabs inactive.
    if (requestHash.containsKey("_tabs") && ((String) requestHash.get("_tabs")).equals("active")) {
      setActiveTabs(requestHash);
    } else {
      setInactiveTabs(requestHash);
    }

    // Fetch template from the cache
    String template;
    try {
      template = IOUtils.getCachedTemplate(super.cache, fullTemplName);

      // Replace the tool specific argument tags in the template with the
      // values from requestHash.
      String argsStr = makeArgsStr(requestHash);
      requestHash.put("_args", argsStr);
      // Copied from the raw request, so it overrides any _action that handleInput() left in the
      // hash.
      if (req.getParameter("_action") != null) {
        requestHash.put("_action", req.getParameter("_action"));
      }
      pw.print(IOUtils.walkStringTemplate(requestHash, template, super.includeRoot));
    } catch (MalformedURLException e) {
      pw.print("<h1>Server Error:</h1>MalformedURLException: " + HtmlUtils.escapeHtml(e.getMessage()) +
        ".<p>If you see this message, please notify the webmaster.");
    } catch (IOException e) {
      pw.print("<h1>Server Error:</h1>IOException: " + HtmlUtils.escapeHtml(e.getMessage()) +
        ".<p>If you see this message, please notify the webmaster.");
    } catch (Exception e) {
      pw.print("<h1>Server Error:</h1>Exception: " + HtmlUtils.escapeHtml(e.getMessage()) +
        ".<p>If you see this message, please notify the webmaster.");
    }
    if (closeWriter) {
      pw.close();
    }
    return;
  }

  protected void setActiveTabs(Hashtable h) {
    // Only the flag for the current state is set; _tabsInactive is left as it was.
    h.remove("_tabsActive");
    h.put("_tabs", "active");
    h.put("_tabsActive", "1");
  }

  public void setDefTemplNameStem(String s) {
    defTemplNameStem = s;
  }

  protected void setInactiveTabs(Hashtable h) {
    h.remove("_tabsInactive");
    h.put("_tabs", "inactive");
    h.put("_tabsInactive", "1");
  }
}
