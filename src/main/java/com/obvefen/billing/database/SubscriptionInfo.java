/*
 * Serializable record of one customer's payment state: plan identity, whether it recurs, units
 * bought, status, and the last payment's date, amount and payer.
 */
package com.obvefen.billing.database;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a SaaS payment row.
 *
 */
public class SubscriptionInfo implements Serializable  {
	
	private static final long serialVersionUID = 1L;
	
	public String customerId;
	public String version;
	public String plan;
	public String edition;
	public String fxid;
	public boolean subscription;
	/**
	 * Units purchased
	 */
	public String units;
	public String status;
	public Date lastPaymentDate;
	/**
	 * A float, matching the type DBUtil.amount2Number returns.
	 */
	public float lastPaymentAmt;
	public String payerEmail;

	public String support;
}
