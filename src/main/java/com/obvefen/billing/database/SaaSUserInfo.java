/*
 * Serializable holder for one tenant's subscription state and limits. Most fields are public and
 * can also be read through matching getters. The start and end dates as Date objects are private
 * and can be reached only through their getters and setters. The String endDate is separate from
 * endDateAsDate, and nothing here keeps the two in step, so whoever fills the object must set
 * both.
 */
package com.obvefen.billing.database;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a SaaS User.
 */
public class SaaSUserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String tenantId;
    public String customerId;
    public String email;
    public String version;
    public String plan;
    public String edition;
    /**
     * Text form of the end date; setting it does not change endDateAsDate.
     */
    public String endDate;
    /**
     * Private, unlike most fields, so it is reachable only through its getter and setter.
     */
    private Date endDateAsDate;
    private Date startDateAsDate;
    public boolean tempUnexpired;
    public String support;
    public boolean trial;
    public int maxUsers;
    public int maxNamedUsers;
    public int maxForms;
    public int maxSubmissions;
    public String wizards;

    public String billingData;

    /**
     * Getters only read the public fields, so direct writes to those fields take effect with no
     * checks.
     */
    public String getTenantId() {
        return tenantId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getEmail() {
        return email;
    }

    public String getVersion() {
        return version;
    }

    public String getPlan() {
        return plan;
    }

    public String getEdition() {
        return edition;
    }

    public String getEndDate() {
        return endDate;
    }

    public Date getEndDateAsDate(){
        return endDateAsDate;
    }

    public void setEndDateAsDate(Date d){
        endDateAsDate=d;
    }
    
    public void setStartDateAsDate(Date d){
    	startDateAsDate=d;
    }
	
	public Date getStartDateAsDate(){
		return startDateAsDate;
	}

    public boolean isTempUnexpired() {
        return tempUnexpired;
    }

    public String getSupport() {
        return support;
    }

    public boolean isTrial() {
        return trial;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public int getMaxNamedUsers() {
        return maxNamedUsers;
    }

    public int getMaxForms() {
        return maxForms;
    }

    public int getMaxSubmissions() {
        return maxSubmissions;
    }

    public String getWizards() {
        return wizards;
    }

    public String getBillingData() {
        return billingData;
    }
}
