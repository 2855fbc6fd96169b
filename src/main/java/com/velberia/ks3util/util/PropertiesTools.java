/*
 * Loads one properties file into memory and answers key lookups from it, either one key at a time
 * or as a copied map.
 */
package com.velberia.ks3util.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesTools {
	private Logger logger = LoggerFactory.getLogger(PropertiesTools.class);
  
	private Properties properties;

	public PropertiesTools(File resource) {
		load(resource);
	}

	public void load(File resource) {
		// A fresh Properties is made before the file is opened, so a failed read leaves an empty
		// set where getProperty returns null, and a second load replaces earlier values instead of
		// merging with them.
		properties = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(resource);
			properties.load(fis); 
		} catch (IOException e) {
			logger.error("load properties error", e);
		} finally { 
			if (fis!=null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		} 
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public Map<String, String> getAllAsMap() {
		Map<String, String> vals = new HashMap<String, String>();

		Set<String> keys = properties.stringPropertyNames();
		for (String key : keys) 
			vals.put(key, getProperty(key));
		
		return vals;
	}

 
}
