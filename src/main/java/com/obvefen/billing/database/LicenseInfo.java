/*
 * Serializable record of one license's identity, plan, edition and usage limits, kept as public
 * fields with no behaviour; customData holds free-form extra data.
 */
package com.obvefen.billing.database;

import java.io.Serializable;
import java.util.Date;

public class LicenseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String licenseId;
	public String customerId;
	public String version;
	public String plan;
	public String edition;
	public String license;
	public int maxUsers;
	public int maxNamedUsers;
	public int maxForms;
	public int maxSubmissions;
	public boolean trial;
	public int licenseVersion;
	
	/**
	 * Allow for custom data to be stored with the LicenseInfo record
	 */
	public String customData;
	
	public Date createdOn;
	public Date lastUpdated;
}
