/*
 * Collects tool file roots from JVM system properties into a table, falling back to a fixed
 * default, and checks that file paths resolve inside a folder.
 */
package com.lorlatro.servlet.money.util;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class Config {

	/**
	 * For "fileroot", money.tools.fileroot wins over money.conf.fileroot; the conf root also fills
	 * money.tools.fileroot.
	 */
	public static Hashtable getPropertiesFromConfig() {
		Hashtable props = new Hashtable(10);
		if (System.getProperty("money.conf.fileroot") != null) {
			props.put("money.conf.fileroot",System.getProperty("money.conf.fileroot"));
			props.put("money.tools.fileroot",System.getProperty("money.conf.fileroot"));
			props.put("fileroot",System.getProperty("money.conf.fileroot"));
		}
		if (System.getProperty("money.tools.fileroot") != null) {
			props.put("money.tools.fileroot",System.getProperty("money.tools.fileroot"));
			props.put("fileroot",System.getProperty("money.tools.fileroot"));
		}
		// This key is absent only when neither system property is set.
		if (!props.containsKey("money.tools.fileroot")) {
			props.put("fileroot","D:/Export_Deploy/tools/");
		}
		if (!props.containsKey("fileroot")) {
			props.put("fileroot","D:/Export_Deploy/tools/");
		}
		return props;
	}

	/** Whether each template file stays inside the tool's folder, as one named by the request must. */
	public static boolean inFolder(String folder, String... files) {
		try {
			// Canonical paths resolve ".." and links; the trailing separator stops a sibling such
			// as "tools2" from matching the prefix "tools".
			String root = new File(folder).getCanonicalPath() + File.separator;
			for (int i = 0; i < files.length; i++) {
				if (!new File(files[i]).getCanonicalPath().startsWith(root)) return false;
			}
			return true;
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}
}
