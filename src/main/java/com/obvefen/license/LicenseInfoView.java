/*
 * Carries license details as plain properties for display, with no logic or validation, so
 * whatever the caller sets, null included, is returned unchanged. Dates and flags are held as text
 * rather than as Date or boolean values, so formatting happens before the setters are called.
 * Besides fields that mirror LicenseHolder's id, customer name, version, edition and user and form
 * limits, it has trial, pinging, validity, custom data and creation and update fields that
 * LicenseHolder lacks, but no start date, IP list or ping values.
 */
package com.obvefen.license;

public class LicenseInfoView {

    private String licenseId;
    private String customerName;
    private String licenseVersion;
    private String edition;
    private int maxUsers;
    private int maxNamedUsers;
    private int maxForms;

	/**
	 * Holds already-formatted text; nothing here converts a Date, so the caller decides the
	 * format.
	 */
	private String endDateDisplay;
    private String pinging;
    private String license;
    private String trial;
    /**
     * Stored as a String rather than a boolean, so values such as LicenseHolder.isValid results
     * must be converted to text by the caller.
     */
    private String valid;
    private String customData;
	/**
	 * These two display fields, like endDateDisplay, are free text.
	 */
	private String createdOnDisplay;
	private String lastUpdatedDisplay;
	
	public String getCustomData() {
		return customData;
	}
	public void setCustomData(String customData) {
		this.customData = customData;
	}
	public String getValid() {
		return valid;
	}
	public void setValid(String valid) {
		this.valid = valid;
	}
	public String getTrial() {
		return trial;
	}
	public void setTrial(String trial) {
		this.trial = trial;
	}
	public String getLicense() {
		return license;
	}
	public void setLicense(String license) {
		this.license = license;
	}
	public String getPinging() {
		return pinging;
	}
	public void setPinging(String pinging) {
		this.pinging = pinging;
	}

	public String getEndDateDisplay() {
		return endDateDisplay;
	}
	public void setEndDateDisplay(String endDateDisplay) {
		this.endDateDisplay = endDateDisplay;
	}
	public int getMaxForms() {
		return maxForms;
	}
	public void setMaxForms(int maxForms) {
		this.maxForms = maxForms;
	}
	public int getMaxUsers() {
		return maxUsers;
	}
	public void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}
	public String getEdition() {
		return edition;
	}
	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getLicenseVersion() {
		return licenseVersion;
	}
	public void setLicenseVersion(String licenseVersion) {
		this.licenseVersion = licenseVersion;
	}

	public String getCustomerName() {
		return customerName;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getLicenseId() {
		return licenseId;
	}
	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public String getCreatedOnDisplay() {
		return createdOnDisplay;
	}
	public void setCreatedOnDisplay(String createdOnDisplay) {
		this.createdOnDisplay = createdOnDisplay;
	}
	/**
	 * @return the maxNamedUsers
	 */
	public int getMaxNamedUsers() {
		return maxNamedUsers;
	}
	/**
	 * @param maxNamedUsers the maxNamedUsers to set
	 */
	public void setMaxNamedUsers(int maxNamedUsers) {
		this.maxNamedUsers = maxNamedUsers;
	}
	public String getLastUpdatedDisplay() {
		return lastUpdatedDisplay;
	}
	public void setLastUpdatedDisplay(String lastUpdatedDisplay) {
		this.lastUpdatedDisplay = lastUpdatedDisplay;
	}    

}
