package com.zentetec.servlet.tools;

import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is the superclass for all classes responsible for handling input to tools. The methods in
 * this class are by no means static: they should be overridden appropriately to serve the
 * particular needs of the respective parent tools. This skeleton, though, provides useful prototype
 * for the form of its methods.
 * 
 */
public class ToolInputHandler {
  protected Hashtable      params;                   // Param value pairs received from the
                                                      // client as HTTP form.
  protected Hashtable      errorHash;
  protected String         param;
  protected String         paramDescr;
  protected NumberFormat   nf = NumberFormat.getInstance();

  /**
   * Sets nf to an instance of default format NumberFormat for the current locale, and errorHash to a
   * new Hashtable, of size 10.
   * 
   */
  public ToolInputHandler() {
    errorHash = new Hashtable(10);
  }

  /**
   * Sets nf to an instance of default format NumberFormat for the current locale, and errorHash to
   * the errorHash passed.
   * 
   * @param errorHash
   *          Errors detected in parsing input and filling the params hash
   */
  public ToolInputHandler(Hashtable errorHash) {
    this();
    // this() creates a default table first, which is then replaced; a null argument leaves
    // errorHash null.
    this.errorHash = errorHash;
  }

  /**
   * Merges passed params Hashtable with current params Hashtable. Any entry with
   * value == null or value == "" will be removed.
   * 
   * @param params
   */
  public void addHashToParams(Hashtable params) {
    // params must already be set through setParams(); the passed table is only read. An empty
    // string removes the key, so a blank field clears an earlier value.
    Enumeration e = params.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      Object val = params.get(key);
      if (val == null || (val instanceof String && val.equals(""))) {
        this.params.remove(key);
      } else {
        this.params.put(key, val);
      }
    }
    return;
  }

  /**
   * Filters out all hash keys beginning with '_'
   * 
   */
  protected void filterParams() {
    // Removing keys during the loop is allowed because Hashtable's key Enumeration is not
    // fail-fast.
    Enumeration e = params.keys();
    while (e.hasMoreElements()) {
      String param = (String) e.nextElement();
      if (param.startsWith("_")) {
        params.remove(param);
      }
    }
  }

  public Hashtable getErrorHash() {
    return errorHash;
  }

  public void setErrorHash(Hashtable h) {
    errorHash = h;
  }

  public Hashtable getParams() {
    return params;
  }

  /**
   * Returns true if params hash contains element param and its value is not null and is not a void
   * string.
   * 
   * @param param
   * @return
   */
  public boolean paramDefined(String param) {
    // Values must be Strings; any other type throws ClassCastException.
    return ( (params.get(param) != null) && (!( (String) params.get(param)).equals("")));
  }

  public void setParams(Hashtable h) {
    params = h;
  }
}
