/*
 * Declares no fields or methods, so it has no behaviour.
 */
package com.obvefen.billing.database;

public class SubscriptionDBUtil {
	
}
