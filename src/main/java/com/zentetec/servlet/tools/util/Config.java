package com.zentetec.servlet.tools.util;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;

public class Config{
    
    private static final String PROP_FILE_PATH = "tools.properties";
    
	/**
	 * Properties are read through another package's Config.getPropertiesFromConfig(). A null
	 * result is replaced by an empty table in the overload below.
	 */
	public static Hashtable getConfigParameters()
	{
	    return com.lorlatro.servlet.money.util.Config.getPropertiesFromConfig();
    }

    /** Create a lookup table containing the following parameters, in order 
    * (later ones overriding earlier ones, and only if the value is not null):
    *
    * 1. a set of properties that is read from a properties file
    * 2. config parameters from the web.xml file
    * 3. conf.fileroot system parameter
    * 4. tools fileroot
    *
    */

	public static Hashtable getConfigParameters(ServletConfig config)
	{
		Hashtable params;

		// take all parameters from properties file to use as defaults
		params = getConfigParameters();

		if (params != null) {
			Enumeration names = params.keys();
			for (; names.hasMoreElements(); ) {
				Object name = names.nextElement();
				if (name instanceof String) {
			   		params.put((String)name, params.get(name));
				}
			}
		}
		else {
			params = new Hashtable();
		}

		// take all parameters from web.xml and override the default parameters from properties
		// file where conflict occurs
	    Enumeration	names = config.getInitParameterNames();
		for (; names.hasMoreElements(); ) {
			Object name = names.nextElement();
			if (name instanceof String) {
			   params.put((String)name, config.getInitParameter((String)name));
			}
		}

		// take fileroot system value and override all others if defined
		if (System.getProperty("money.conf.fileroot") != null) {
		   params.put("money.conf.fileroot", System.getProperty("money.conf.fileroot"));
		}

		// if money.tools.fileroot is not already set, then if money.fileroot is set, set money.tools.fileroot
		// to the same value - otherwise set it to the conf.fileroot value
		if (params.containsKey("money.tools.fileroot") == false) {

			String toolsFileRoot = null;

			if (params.containsKey("money.fileroot")) {
				toolsFileRoot = (String)params.get("money.fileroot");
			}
			else if (params.containsKey("money.conf.fileroot")) {
				toolsFileRoot = (String)params.get("money.conf.fileroot");
			}

			if ((toolsFileRoot != null) && (toolsFileRoot.equals("") == false)) {
				params.put("money.tools.fileroot", toolsFileRoot);
			}
		}

		return params;
	}
};
