package com.zentetec.servlet.tools;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.zentetec.servlet.tools.util.IOUtils;
import com.lorlatro.servlet.money.util.Config;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the abstract base class for all two-page tool servlets. A two-page tool allows the user
 * to perform calculations. The servlet prsents the user with a template which allows the user to
 * enter the input data for the calculations, and perhaps to select from several options. Upon
 * submission of the user input, the calculations are carried out, and the results are presented in
 * another template (ex. graph and/or tables)
 * 
 */
public abstract class TwoPageToolServlet extends ToolServlet {
  protected String defInTempl; // Default input template
  protected String defOutTempl; // Default output template
    
  /**
   * Returns default input template name.
   */
  public String getDefInTempl() {
    return this.defInTempl;
  }
  
  /**
   * Returns default output template name.
   */
  public String getDefOutTempl() {
    return this.defOutTempl;
  }
  
  /**
   * Handles scenario calculations, if any. Must be overridden if that is to be done.
   * @param pageToServe
   * @param requestHash
   * @param req
   * @return
   * @exception Exception
   */
  protected Hashtable handleScenarios(int pageToServe, Hashtable requestHash, HttpServletRequest req)
    throws Exception {
    return null;  
  }
  /**
   * Inits queryHash with default values. Should be overridden if this is applicable.
   * @param queryHash
   */
  protected void initDefInput(Hashtable queryHash) {
  }

  /**
   * Init method, to be executed when the servlet is first deployed. Will
   * initialize the default input and output template names, if they were not already defined.
   */
  protected void initTool(Hashtable configParams) {
    if (defInTempl == null) {
      // Defaults are appId + "1.html" and appId + "2.html", for example "loan1.html" and
      // "loan2.html". Names already set through setters are kept.
      defInTempl = IOUtils.getHashValue(configParams, "defaultInputTemplName", super.appId + "1.html");
    }
    if (defOutTempl == null) {
      defOutTempl = IOUtils.getHashValue(configParams, "defaultOutputTemplName", super.appId + "2.html");
    }
    return;
  }

  /**
   * Creates output page from the given template. If no calculation was made (no "_step" parameter
   * in the request), queryHash is first filled with the default input values.
   * @param calculate
   * @param queryHash
   * @param template
   */
  protected String makeOutputString(boolean calculate, Hashtable queryHash, String template) {
    // Default input values are applied only on a page with no calculation, so they never overwrite
    // fields submitted for a calculation.
    if (!calculate) {
      initDefInput(queryHash);
    }
    return IOUtils.walkStringTemplate(queryHash, template, super.includeRoot);
  }


  /**
   * Processes the submitted parameters in queryHash in a tool-dependent manner.
   * @param queryHash
   */
  protected abstract void processQueryHash(Hashtable queryHash);
  
  /**
   * <p>
   * If the _refresh parameter is set, the template cache is discarded.
   * The servlet detects the identity of the calling script (if the caller parameter has been set to
   * ("scriptlet") and handles the output streams correspondingly.
   * <p>
   * Finally, serve a page to the requesting client. If the _step parameter is set and no error
   * occurred, the output template is used. Otherwise the input template is used.
   */
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException,
    IOException {

    // If the _refresh parameter is set, discard the template cache, so that
    // fresh copies of the input/output templates are loaded.
    boolean refresh = (req.getParameter("_refresh") != null);
    if (refresh) {
      super.cache = new Hashtable(10);
    }

    // Get file path and template. Use default file path if the parameter _templPath is not set.
    // Similarly, use default template names if the parameters have not been set.
    String templatePath;
    // Unlike MultiPageToolServlet, an empty string here also selects the default.
    if ((templatePath = req.getParameter("_templPath")) == null || templatePath.equals("")) {
      templatePath = super.fileRoot + appId + "/";
    }
    String inputTemplName;
    if ((inputTemplName = req.getParameter("_inputTemplName")) == null || inputTemplName.equals("")) {
      inputTemplName = defInTempl;
    }
    String outputTemplName;
    if ((outputTemplName = req.getParameter("_outputTemplName")) == null || outputTemplName.equals("")) {
      outputTemplName = defOutTempl;
    }
    // Both templates are checked against fileRoot + appId + "/". If the check fails, the path and
    // both names revert to the defaults together.
    if (!Config.inFolder(super.fileRoot + appId + "/", templatePath + inputTemplName, templatePath + outputTemplName)) {
      templatePath = super.fileRoot + appId + "/";
      inputTemplName = defInTempl;
      outputTemplName = defOutTempl;
    }
    
    // Fill hashtable queryHash using the submitted parameters, except
    // for those parameters whose names begin with "_" (these are control parameters).
    Hashtable queryHash = new Hashtable();
    Enumeration params = req.getParameterNames();
    while (params.hasMoreElements()) {
      String param = (String) params.nextElement();
      // Underscore parameters never reach queryHash, so _error and _appError can only come from
      // processQueryHash().
      if (!param.startsWith("_")) {
        queryHash.put(param, req.getParameter(param));
      }
    }
  
    // Process the query hash if this is the calculation step.
    boolean calculate = req.getParameter("_step") != null;
    if (calculate) {
      // Calculations step: handle user input of query hash
      processQueryHash(queryHash);
    }

    // Use the output template after a successful calculation, the input template otherwise.
    String templateFullName;
    // processQueryHash() signals failure by putting _error into queryHash; the input page is then
    // shown again with the submitted values.
    if (calculate && !queryHash.containsKey("_error")) {
      templateFullName = templatePath + outputTemplName;
    } else {
      templateFullName = templatePath + inputTemplName;
    }

    // If the request comes from a script (Scriptlet classes), the writer should not be closed
    // upon return.
    boolean closeOutStream = true;
    // Any _caller other than "scriptlet" (ignoring case) still closes the writer.
    if (req.getParameter("_caller") != null) {
      closeOutStream = !req.getParameter("_caller").equalsIgnoreCase("scriptlet");
    }

    // If an application error occured, stop execution and display a message to the user.
    PrintWriter out = res.getWriter();
    res.setContentType("text/html");
    
    // Checked before the template is loaded, so an application error needs no template.
    if (queryHash.get("_appError") != null) {
      out.print("<h1>Server Error:</h1> Application error: " + (String) queryHash.get("_appError") +
        ". <p>If you see this message, please notify the webmaster.");
      System.err.println("Application error (appId=" + appId + "): " + (
        String) queryHash.get("_appError"));
      if (closeOutStream) {
        out.close();
      }
      return;
    }

    // Fetch template from the cache
    String template;
    try {
      // Any load failure, not only an IOException, gives an error page with the message escaped.
      template = IOUtils.getCachedTemplate(super.cache, templateFullName);
    } catch (Exception e) {
      out.print("<h1>Server Error:</h1> Exception: " + HtmlUtils.escapeHtml(e.getMessage()) +
      ". <p>If you see this message, please notify the webmaster.");
      if (closeOutStream) {
        out.close();
      }
      return;    
    }
    // Replace the tool specific argument tags in the template with the values
    // from queryHash.
    if (req.getParameter("_action") != null) {
      // Added after filtering, so besides keys set by processQueryHash() this is the only
      // underscore key templates see.
      queryHash.put("_action", req.getParameter("_action"));
    }
    out.print(makeOutputString(calculate, queryHash, template));
    if (closeOutStream) {
      out.close();
    }
    return;
  }
    
  /**
   * Sets default input template name.
   * @param defTempl
   */
  public void setDefInTempl(String defTempl) {
    this.defInTempl = defTempl;
  }
  
  /**
   * Sets default output template name.
   * @param defTempl
   */
  public void setDefOutTempl(String defTempl) {
    this.defOutTempl = defTempl;
  }
  
}
