/*
 * Turns a version code into the product phrase of a message, and holds a shared logger and two
 * sender addresses.
 */
package com.obvefen.email;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailUtil {
	public static Logger LOGGER = LoggerFactory.getLogger("com.obvefen.email.EmailUtil");
    public static final String NO_REPLY_EMAIL = "no-reply@acme.example";
    public static final String BILLING_EMAIL = "billing@acme.example";

	/**
	 * 
	 * @param version
	 * @param isBundle - whether the Tomcat bundle rather than the war is meant
	 */
    public static String getVersionMsg(String version, boolean isBundle) {
    	// Four codes (CP, DB, API, GA) get the bare phrase; any other code, including null, gets a
    	// suffix picked by isBundle, e.g. "CF" with isBundle false ends in the war suffix.
    	if (!"CP".equals(version) && !"DB".equals(version) && !"API".equals(version) && !"GA".equals(version))
    		return getVersionMsg(version) + (isBundle ? " Tomcat bundle" : " acme war");
    	else
    		return getVersionMsg(version);  	
    }
    
    /**
     * Each phrase starts with a space so it can be appended directly to text; null or any unlisted
     * code gets the last, default phrase.
     */
    public static String getVersionMsg(String version) { 	
    	if ("CF".equals(version))
    		return " Live Forms for Confluence.";
    	else if ("CP".equals(version))
    		return " the Plugin for Confluence.";
    	else if ("DB".equals(version))
    		return " the Database Connector.";
    	else if ("API".equals(version))
    		return " the Client API.";
    	else if ("GA".equals(version))
    		return " the Connector for Google Apps.";
    	else
    		return " Live Forms In-house.";
    }
}
