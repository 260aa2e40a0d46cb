/*
 * Reads and writes license rows, per-user license form URLs and license ping records through JDBC.
 * Each public static method takes a connection from DBUtil's data source and prepares one SQL
 * constant. It binds the parameters by position in the order that constant lists them, runs the
 * statement and releases resources in a finally block through DBUtil.close (one method uses
 * try-with-resources instead). Insert and update methods on licenses log a failure and throw
 * IllegalStateException; the remove, form, ping and read methods log and return nothing or null.
 * SaaS rows are picked out by a version column equal to "SAAS", and DL rows are keyed by customer,
 * tenant, version and edition. updateDLLicense falls back to insertNewLicense when its update
 * matches no row, and the class keeps no state between calls beyond its constants.
 */
package com.obvefen.billing.database;

import com.obvefen.license.LicenseHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * JDBC access to the licenses, licenseForms and licensePings tables.
 */
public class LicenseDBUtil 
{
	/**
	 * Substituted by both LicenseInfo readers when the stored licenseVersion reads as zero or
	 * less. Because ResultSet.getInt returns 0 for SQL NULL, a row with no licenseVersion comes
	 * back as 4.
	 */
	private static final int DEFAULT_LICENSE_VERSION = 4;
    /**
     * Nineteen placeholders in column order; insertNewLicense binds indexes 1 to 19 in exactly
     * this order, so adding or moving a column means renumbering every setter after it.
     */
    private static final String INSERT_NEW_LICENSE_SQL = "INSERT INTO licenses " +
       "(customerId,tenant,licenseId,customerName,startDate,endDate,version,edition,plan,maxUsers,maxNamedUsers,maxForms,maxPings,pingInterval,license,subscription,trial,licenseVersion,customData) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * SET takes indexes 1 to 9 and the WHERE key (customerId, tenant, version, edition) takes 10
     * to 13. licenseId, customerName, maxPings, pingInterval, licenseVersion and customData are
     * never changed by this statement.
     */
    private static final String UPDATE_DL_LICENSE_SQL = "UPDATE licenses set " +
    	"license=?, startDate=?, endDate=?, subscription=?, trial=?, plan=?, maxUsers=?, maxNamedUsers=?, maxForms=? where customerId=? and tenant=? and version=? and edition=?";
    /**
     * Keyed by licenseId alone and touches only endDate, so it applies to every row carrying that
     * license id.
     */
    private static final String UPDATE_DL_LICENSE_EXPIRATION_SQL = "UPDATE licenses set endDate=? where licenseId=?";

    /**
     * Thirteen placeholders; version is the sixth and insertSaaSLicense always binds it to "SAAS".
     * licenseId is not in the column list.
     */
    private static final String INSERT_SAAS_LICENSE_SQL = "INSERT INTO licenses " +
       "(customerId,tenant,customerName,startDate,endDate,version,edition,plan,maxUsers,maxNamedUsers,maxForms,maxSubmissions,trial) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Chosen when maxUsers is negative: seven SET values at 1 to 7, key at 8 to 10, and the stored
     * limits are left as they are.
     */
    private static final String UPDATE_SAAS_LICENSE_SQL = "UPDATE licenses set " +
    	"startDate=?, endDate=?, tempUnexpired=?, edition=?, trial=?, plan=?, billingData=? where customerId=? and tenant=? and version=?";
    /**
     * Chosen when maxUsers is zero or more: the four limits sit at 8 to 11 and the key shifts to
     * 12 to 14.
     */
    private static final String UPDATE_SAAS_LICENSE_WITH_MAXUSERS_SQL = "UPDATE licenses set " +
    	"startDate=?, endDate=?, tempUnexpired=?, edition=?, trial=?, plan=?, billingData=?, maxUsers=?, maxNamedUsers=?, maxForms=?, maxSubmissions=? where customerId=? and tenant=? and version=?";
    /**
     * Changes only the form and submission limits of the SaaS row for a customer and tenant.
     */
    private static final String UPDATE_SAAS_LICENSE_MAX_FORMS_SUBMISSIONS_SQL = "UPDATE licenses set " +
    	"maxForms=?, maxSubmissions=? where customerId=? and tenant=? and version=?";
    /**
     * Changes all four limits of the SaaS row at once without touching dates, plan or edition.
     */
    private static final String UPDATE_SAAS_LICENSE_MAX_USERS_NAMEDUSERS_FORMS_SUBMISSIONS_SQL = "UPDATE licenses set " +
    	"maxUsers=?, maxNamedUsers=?, maxForms=?, maxSubmissions=? where customerId=? and tenant=? and version=?";
    /**
     * Changes only the edition of the SaaS row.
     */
    private static final String UPDATE_SAAS_EDITION_SQL = "UPDATE licenses set " +
    	"edition=? where customerId=? and tenant=? and version=?";
    /**
     * Changes only billingData of the SaaS row.
     */
    private static final String UPDATE_SAAS_BILLINGDATA_SQL = "UPDATE licenses set " +
        	"billingData=? where customerId=? and tenant=? and version=?";

    /**
     * Insert a new license into the licenses table
     * @param license the text of the license
     * @param tenant the tenant
     * @param lh the license holder supplying customer, license id, dates and limits
     * @param edition the edition
     * @param version the version
     * @param plan the plan
     * @param subscription true if a subscription license
     * @param trial true if a trial license
     * @param licenseVersion the version of this new license
     * @param customData custom data for this license
     *
     */
    public static void insertNewLicense(String license, String tenant, LicenseHolder lh,
    		String edition, String version, String plan, boolean subscription, boolean trial, int licenseVersion, String customData) {
        // Unpacks customer id, license id, customer name, both dates and the five limits from the
        // holder into the positional overload; edition, version, plan, the flags, licenseVersion
        // and customData come from the arguments.
        insertNewLicense(license, tenant, lh.getCustomerId(), lh.getLicenseId(), lh.getCustomerName(),
        		edition, version, plan, lh.getStartDate(), lh.getEndDate(),
        		lh.getMaxUsers(), lh.getMaxNamedUsers(), lh.getMaxForms(), lh.getMaxPings(), lh.getPingInterval(),
        		subscription, trial, licenseVersion, customData);
    }
    /**
     * Insert a new license into the licenses table
     * @param license the text of the license
     * @param tenant the tenant
     * @param customerId
     * @param licenseId
     * @param customerName
     * @param edition
     * @param version
     * @param plan
     * @param startDate
     * @param endDate
     * @param maxUsers
     * @param maxNamedUsers
     * @param maxForms
     * @param maxPings
     * @param pingInterval
     * @param subscription true if a subscription license
     * @param trial true if a trial license
     * @param licenseVersion the version of this new license
     * @param customData custom data for this license
     *
     */
    public static void insertNewLicense(String license, String tenant,
    		String customerId, String licenseId, String customerName,
    		String edition, String version, String plan,
    		Date startDate, Date endDate,
    		int maxUsers, int maxNamedUsers, int maxForms, int maxPings, long pingInterval,
    		boolean subscription, boolean trial, int licenseVersion, String customData) {
        // r is never assigned in this method; it exists so the same three-argument DBUtil.close
        // call can be used in finally as in the query methods.
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(INSERT_NEW_LICENSE_SQL);
    		s.setString(1, customerId);
    		s.setString(2, tenant);
    		s.setString(3, licenseId);
    		s.setString(4, customerName);
            // java.util.Date is converted through its millisecond time into java.sql.Date; a null
            // date is passed on as null instead of being dereferenced.
            s.setDate(5, startDate != null ? new java.sql.Date(startDate.getTime()) : null);
            s.setDate(6, endDate != null ? new java.sql.Date(endDate.getTime()) : null);
	        s.setString(7, version);
	        s.setString(8, edition);
	        s.setString(9, plan);
	        s.setInt(10, maxUsers);
    		s.setInt(11, maxNamedUsers);
    		s.setInt(12, maxForms);
    		s.setInt(13, maxPings);
    		// pingInterval is a long, so it is the one limit bound with setLong.
    		s.setLong(14, pingInterval);
	        s.setString(15, license);
	        // On this insert path a false subscription or trial is bound as a real false, whereas
	        // updateDLLicense binds false as NULL.
	        s.setBoolean(16, subscription);
	        s.setBoolean(17, trial);
	        s.setInt(18, licenseVersion);
	        s.setString(19, customData);

	        // The update count is not checked; a duplicate key or any other SQL error surfaces as
	        // an exception into the catch below.
	        s.executeUpdate();
            DBUtil.logDebug("Inserted license for: " + customerId + " in tenant: " + tenant + ". LicenseId: " + licenseId);
        } catch (Exception e) {
            DBUtil.logSevere("Could not insert license for: " + customerId + " in tenant: " + tenant + ". LicenseId: " + licenseId, e);
			// The cause is logged above but not chained, so callers receive only this generic
			// message.
			throw new IllegalStateException("Unable to save license.");
        } finally {
            // Runs after both success and failure, so the connection returns to DBUtil even when
            // the IllegalStateException is thrown.
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Update a DL license in the licenses table, inserting it if no row matches
     * @param license the text of the license
     * @param tenant the tenant
     * @param customerId we require this
     * @param licenseId
     * @param customerName
     * @param edition we require this
     * @param version we require this
     * @param plan
     * @param startDate
     * @param endDate
     * @param maxUsers
     * @param maxNamedUsers
     * @param maxForms
     * @param subscription true if a subscription license
     * @param trial true if a trial license
     * @param licenseVersion the version used if the license has to be inserted
     *
     */
    public static void updateDLLicense(String license, String tenant, String customerId, String licenseId, String customerName,
    		String version, String edition, String plan,
    		int maxUsers, int maxNamedUsers, int maxForms, Date startDate, Date endDate, boolean subscription, boolean trial, int licenseVersion) {

    	// The three key columns of the WHERE clause are checked before any connection is opened,
    	// so a missing key fails with IllegalArgumentException instead of reaching the database.
    	// tenant is not checked.
    	if (edition == null) {
    		throw new IllegalArgumentException("DL License: Edition cannot be null");
    	}
    	if (customerId == null) {
    		throw new IllegalArgumentException("DL License: Customer Id cannot be null");
    	}
    	if (version == null) {
    		throw new IllegalArgumentException("DL License: Version cannot be null");
    	}
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(UPDATE_DL_LICENSE_SQL);
            s.setString(1, license);
            s.setDate(2, startDate != null ? new java.sql.Date(startDate.getTime()) : null);
            s.setDate(3, endDate != null ? new java.sql.Date(endDate.getTime()) : null);
            // false is stored as NULL
            s.setObject(4, subscription ? Boolean.TRUE : null, java.sql.Types.BOOLEAN);
            // trial follows the same TRUE-or-NULL rule as subscription; passing
            // java.sql.Types.BOOLEAN tells the driver the SQL type of the null.
            s.setObject(5, trial ? Boolean.TRUE : null, java.sql.Types.BOOLEAN);
	        s.setString(6, plan);
	        s.setInt(7, maxUsers);
    	    s.setInt(8, maxNamedUsers);
    	    s.setInt(9, maxForms);
    		s.setString(10, customerId);
    		s.setString(11, tenant);
	        s.setString(12, version);
	        s.setString(13, edition);

    		// Acts as an upsert by row count: for example, the first call for a new
    		// customer/tenant/version/edition updates 0 rows and inserts, while a second call with
    		// the same key updates 1 row and only logs.
    		int count = s.executeUpdate();
			if (count == 0) {
				// The inserted row gets maxPings 0, pingInterval 0 and null customData, and
				// licenseVersion is used only here. insertNewLicense opens its own connection
				// while this one is still held. If it throws, the catch below logs a second time
				// and rethrows with this method's message.
				insertNewLicense(license, tenant,
						customerId, licenseId, customerName,
						edition, version, plan,
						startDate, endDate,
						maxUsers, maxNamedUsers, maxForms, 0, 0L,
						subscription, trial, licenseVersion, null);
			}
			else {
	            DBUtil.logDebug("Updated license for: " + customerId + " in tenant: " + tenant + ". LicenseId: " + licenseId);
			}

        } catch (Exception e) {
            DBUtil.logSevere("Could not update license for: " + customerId + " in tenant: " + tenant + ". LicenseId: " + licenseId, e);
			// Covers both a failed update and a failed fallback insert, so callers cannot tell
			// which step failed from the exception.
			throw new IllegalStateException("Could not save license");
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Update only the expiration date of a DL license, found by license id.
     * @param licenseId
     * @param endDate
     *
     */
    public static void updateDLLicenseExpiration(String licenseId, Date endDate) {
    	// Both arguments are checked before a connection is taken, so a null id or date never
    	// reaches the database.
    	if (licenseId == null) {
    		throw new IllegalArgumentException("Update DL License Expiration: License Id cannot be null");
    	}
    	if (endDate == null) {
    		throw new IllegalArgumentException("Update DL License Expiration: End Date cannot be null");
    	}
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(UPDATE_DL_LICENSE_EXPIRATION_SQL);
            s.setDate(1, new java.sql.Date(endDate.getTime()));
    		s.setString(2, licenseId);
    		// Zero rows means no license with this id. The IllegalStateException thrown here is
    		// caught by this method's own catch, logged, and replaced by "Could not update
    		// license", so a missing row and a database error look the same to callers.
    		int count = s.executeUpdate();
			if (count == 0) {
				throw new IllegalStateException("Could not find license to update. ID: " + licenseId);
			}
        } catch (Exception e) {
            DBUtil.logSevere("Could not find license to update. ID: " + licenseId, e);
			throw new IllegalStateException("Could not update license");
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Insert a new SaaS license
     * @param plan
     * @param edition
     * @param maxUsers
     * @param maxNamedUsers
     * @param maxForms
     * @param maxSubmissions
     * @param startDate as a Date
     * @param endDate as a Date
     */
    public static void insertSaaSLicense(String tenant, String customerId, String customerName,
    		Date startDate, Date endDate, String edition, String plan,
    		int maxUsers, int maxNamedUsers, int maxForms, int maxSubmissions, boolean trial) {
        // Inserts the single SaaS row for a customer and tenant. Dates become java.sql.Date or
        // null, and the version column is fixed rather than taken from an argument.
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(INSERT_SAAS_LICENSE_SQL);
    		s.setString(1, customerId);
    		s.setString(2, tenant);
    		s.setString(3, customerName);
            s.setDate(4, startDate != null ? new java.sql.Date(startDate.getTime()) : null);
            s.setDate(5, endDate != null ? new java.sql.Date(endDate.getTime()) : null);
            // Fixed to "SAAS", the same literal that getSaaSUserInfo queries and that every SaaS
            // update binds as its version key.
            s.setString(6, "SAAS");
	        s.setString(7, edition);
	        s.setString(8, plan);
	        s.setInt(9, maxUsers);
    		s.setInt(10, maxNamedUsers);
    		s.setInt(11, maxForms);
    		s.setInt(12, maxSubmissions);
    		// trial is bound as a plain boolean here, so false is stored as false.
    		s.setBoolean(13, trial);

	        s.executeUpdate();
            DBUtil.logDebug("Inserted SaaS license for: " + customerId + " in tenant: " + tenant);
        } catch (Exception e) {
            DBUtil.logSevere("Could not insert SaaS license for: " + customerId + " in tenant: " + tenant, e);
			throw new IllegalStateException("Could not save license");
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Update an existing SaaS license. Note: sets tempUnexpired to false
     * @param plan
     * @param edition
     * @param maxUsers
     * @param maxNamedUsers
     * @param maxForms
     * @param maxSubmissions
     * @param startDate as a Date
     * @param endDate as a Date
     */
    public static void updateSaaSLicense(String tenant, String customerId, Date startDate, Date endDate, String edition, String plan,
    		int maxUsers, int maxNamedUsers, int maxForms, int maxSubmissions, boolean trial) {
    	// Delegates with tempUnexpire false, so every call through this overload clears
    	// tempUnexpired on the row.
    	updateSaaSLicense(tenant, customerId, startDate, endDate, edition, plan,
        		maxUsers, maxNamedUsers, maxForms, maxSubmissions, false, trial);
    }
    /**
     * Passes null as billingData to the full overload. Both statements it may choose set
     * billingData, so this path always writes billingData as null.
     */
    public static void updateSaaSLicense(String tenant, String customerId, Date startDate, Date endDate,
    		String edition, String plan, int maxUsers, int maxNamedUsers, int maxForms, int maxSubmissions,
    		boolean tempUnexpire, boolean trial) {
    	updateSaaSLicense(tenant, customerId, startDate, endDate, edition, plan,
    			null, maxUsers, maxNamedUsers, maxForms, maxSubmissions, tempUnexpire, trial);
    }
    /**
     * Update an existing SaaS license. The limits are only updated when maxUsers is not negative.
     * @param plan
     * @param edition
     * @param maxUsers
     * @param maxNamedUsers
     * @param maxForms
     * @param maxSubmissions
     * @param startDate as a Date
     * @param endDate as a Date
     * @param tempUnexpire
     * @param trial
     */
    public static void updateSaaSLicense(String tenant, String customerId, Date startDate, Date endDate,
    		String edition, String plan, String billingData, int maxUsers, int maxNamedUsers, int maxForms, int maxSubmissions,
    		boolean tempUnexpire, boolean trial) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            // The sign of maxUsers picks the statement. With maxUsers -1 only dates, flags,
            // edition, plan and billingData change; with maxUsers 0 all four limits are
            // overwritten, maxUsers included. When maxUsers is negative the other three limit
            // arguments are ignored, whatever their values.
            if (maxUsers >= 0) {
                s = c.prepareStatement(UPDATE_SAAS_LICENSE_WITH_MAXUSERS_SQL);
            }
            else {
                s = c.prepareStatement(UPDATE_SAAS_LICENSE_SQL);
            }
            s.setDate(1, startDate != null ? new java.sql.Date(startDate.getTime()) : null);
            s.setDate(2, endDate != null ? new java.sql.Date(endDate.getTime()) : null);
            s.setBoolean(3, tempUnexpire);
            s.setString(4, edition);
  	        s.setBoolean(5, trial);
  	        s.setString(6, plan);
  	        s.setString(7, billingData);
  	        // Must test the same condition as the statement choice above, because the key indexes
  	        // move by four between the two statements: 12 to 14 with limits, 8 to 10 without.
  	        if (maxUsers >= 0) {
		        s.setInt(8, maxUsers);
	    		s.setInt(9, maxNamedUsers);
	    		s.setInt(10, maxForms);
	    		s.setInt(11, maxSubmissions);
  	    		s.setString(12, customerId);
  	    		s.setString(13, tenant);
  	    		s.setString(14, "SAAS");
  	        }
  	        else {
  	    		s.setString(8, customerId);
  	    		s.setString(9, tenant);
  	    		s.setString(10, "SAAS");
  	        }
	        // The row count is not checked, so when no SAAS row exists for the customer and tenant
	        // nothing changes and no exception is raised.
	        s.executeUpdate();
            DBUtil.logDebug("Updated SaaS license for customer: " + customerId + " in tenant " + tenant);
        } catch (Exception e) {
            DBUtil.logSevere("Updated SaaS license for customer: " + customerId + " in tenant " + tenant, e);
			throw new IllegalStateException("Could not save license");
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Update an existing SaaS license's forms/submissions
     * @param tenant
     * @param customerId
     * @param maxForms
     * @param maxSubmissions
     */
    public static void updateSaaSMaxFormsSubmissions(String tenant, String customerId, int maxForms, int maxSubmissions) {

        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
    		// Only the form and submission limits are bound; as with the other SaaS updates, a
    		// missing row leaves the count at zero without any error.
    		s = c.prepareStatement(UPDATE_SAAS_LICENSE_MAX_FORMS_SUBMISSIONS_SQL);
			s.setInt(1, maxForms);
    		s.setInt(2, maxSubmissions);
    		s.setString(3, customerId);
    		s.setString(4, tenant);
    	    s.setString(5, "SAAS");
	        s.executeUpdate();
            DBUtil.logDebug("Updated SaaS max forms/submissions for customer: " + customerId + " in tenant " + tenant);
        } catch (Exception e) {
            DBUtil.logSevere("Updated SaaS max forms/submissions for customer: " + customerId + " in tenant " + tenant, e);
			// Unlike most methods here, the original exception is chained as the cause of the
			// IllegalStateException.
			throw new IllegalStateException("Could not save license", e);
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Update a SaaS license's max users, named users, forms and submissions
     * @param tenant
     * @param customerId
     * @param maxUsers
     * @param maxNamedUsers
     * @param maxForms
     * @param maxSubmissions
     */
    public static void updateSaaSMaxUsersNamedUsersFormsSubmissions(String tenant, String customerId,
    		int maxUsers, int maxNamedUsers, int maxForms, int maxSubmissions) {

        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
    		// Binds the four limits first and then the three key values, matching the SQL order.
    		s = c.prepareStatement(UPDATE_SAAS_LICENSE_MAX_USERS_NAMEDUSERS_FORMS_SUBMISSIONS_SQL);
			s.setInt(1, maxUsers);
    		s.setInt(2, maxNamedUsers);
    		s.setInt(3, maxForms);
    		s.setInt(4, maxSubmissions);
    		s.setString(5, customerId);
    		s.setString(6, tenant);
    	    s.setString(7, "SAAS");
	        s.executeUpdate();
            DBUtil.logDebug("Updated SaaS max users/named users/forms/submissions for customer: " + customerId + " in tenant " + tenant);
        } catch (Exception e) {
            DBUtil.logSevere("Updated SaaS max users/named users/forms/submissions for customer: " + customerId + " in tenant " + tenant, e);
			// Chains the cause, like updateSaaSMaxFormsSubmissions.
			throw new IllegalStateException("Could not save license", e);
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Update SaaS license edition
     * @param tenant
     * @param customerId
     * @param edition
     */
    public static void updateSaaSEdition(String tenant, String customerId, String edition) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
    		// Only the edition is bound; plan, limits and dates stay as stored.
    		s = c.prepareStatement(UPDATE_SAAS_EDITION_SQL);
			s.setString(1, edition);
    		s.setString(2, customerId);
    		s.setString(3, tenant);
    	    s.setString(4, "SAAS");
	        s.executeUpdate();
            DBUtil.logDebug("Updated SaaS edition for customer: " + customerId + " in tenant " + tenant
            		+ " to edition: " + edition);
        } catch (Exception e) {
            DBUtil.logSevere("Could not update SaaS edition for customer: " + customerId + " in tenant " + tenant
            		+ " to edition: " + edition, e);
		throw new IllegalStateException("Could not update SaaS license edition.");
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Update SaaS license billing data
     * @param tenant
     * @param customerId
     * @param billingData
     */
    public static void updateSaaSBillingData(String tenant, String customerId, String billingData) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
    		// billingData is bound as given and also written in full into the debug and severe log
    		// messages.
    		s = c.prepareStatement(UPDATE_SAAS_BILLINGDATA_SQL);
			s.setString(1, billingData);
    		s.setString(2, customerId);
    		s.setString(3, tenant);
    	    s.setString(4, "SAAS");
	        s.executeUpdate();
            DBUtil.logDebug("Updated SaaS billing data for customer: " + customerId + " in tenant " + tenant
            		+ " to: " + billingData);
        } catch (Exception e) {
            DBUtil.logSevere("Could not update SaaS billing data for customer: " + customerId + " in tenant " + tenant
            		+ " to: " + billingData, e);
		throw new IllegalStateException("Could not update SaaS license billing data.");
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Sets billingData and startDate together on the SaaS row in a single statement.
     */
    private static String UPDATE_SAAS_BILLINGDATA_STARTDATE_SQL = "UPDATE licenses set " +
	"billingData=?, startDate=? where customerId=? and tenant=? and version=?";
    /**
     * Update SaaS license billing data and startDate.
     * @param tenant
     * @param customerId
     * @param startDate
     * @param billingData
     */
    public static void updateSaaSBillingData(String tenant, String customerId, LocalDate startDate, String billingData) {
        // try-with-resources closes the statement and then the connection, so this method needs no
        // finally block and no ResultSet variable; it also writes no debug log on success.
        try (Connection c = DBUtil.getDataSource().getConnection();
        		PreparedStatement s = c.prepareStatement(UPDATE_SAAS_BILLINGDATA_STARTDATE_SQL)) {
			s.setString(1, billingData);
            // java.sql.Date.valueOf maps the LocalDate's year, month and day directly, with no
            // millisecond conversion; a null date is passed on as null.
            s.setDate(2, startDate != null ? java.sql.Date.valueOf(startDate) : null);
    		s.setString(3, customerId);
    		s.setString(4, tenant);
    	    s.setString(5, "SAAS");
	        s.executeUpdate();
        } catch (Exception e) {
            DBUtil.logSevere("Could not update SaaS billing data for customer: " + customerId + " in tenant " + tenant
            		+ " to: " + billingData, e);
		throw new IllegalStateException("Could not update SaaS license billing data.");
        }
    }

    /**
     * Sets only the wizards column of the SaaS row.
     */
    private static final String UPDATE_SAAS_WIZARDS_SQL = "UPDATE licenses set " +
	"wizards=? where customerId=? and tenant=? and version=?";
    /**
     * Update SaaS license wizards data
     * @param tenant
     * @param customerId
     * @param wizards
     */
    public static void updateSaaSWizards(String tenant, String customerId, String wizards) {
        // Follows the same connection, bind, execute and close sequence as the other single-column
        // SaaS updates.
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
    		s = c.prepareStatement(UPDATE_SAAS_WIZARDS_SQL);
			s.setString(1, wizards);
    		s.setString(2, customerId);
    		s.setString(3, tenant);
    	    s.setString(4, "SAAS");
	        s.executeUpdate();
            DBUtil.logDebug("Updated SaaS wizards for customer: " + customerId + " in tenant " + tenant
            		+ " to: " + wizards);
        } catch (Exception e) {
            DBUtil.logSevere("Could not update SaaS wizards for customer: " + customerId + " in tenant " + tenant
            		+ " to: " + wizards, e);
		throw new IllegalStateException("Could not update SaaS wizards.");
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Get the licenses associated with a customer, version and license version
     * @param id the customer id
     * @param version
     * @param licenseVersion
     * @return the LicenseInfo for each license, or null on error
     */
    private static final String GET_CUSTOMER_LICENSES_FOR_VERSION_SQL = "SELECT " +
	"trial, plan, edition, license, maxUsers, maxNamedUsers, maxForms ,maxSubmissions, licenseVersion, customData, lastUpdated, createdOn, licenseId " +
	"from licenses where customerId=? and tenant=? and version=? and licenseVersion=? order by customerName";
    /**
     * Builds one LicenseInfo per matching row, ordered by customerName. customerId and version are
     * copied from the arguments rather than read. Returns an empty list when nothing matches and
     * null when anything fails, so callers must handle both.
     */
    public static List<LicenseInfo> getCustomerLicensesForVersionAndLicenseVersion(String tenant, String id, String version, int licenseVersion) {
        // Initial capacity 1; the list grows if more rows match.
        List<LicenseInfo> l = new ArrayList<LicenseInfo>(1);
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(GET_CUSTOMER_LICENSES_FOR_VERSION_SQL);
            s.setString(1, id);
    		s.setString(2, tenant);
            s.setString(3, version);
            s.setInt(4, licenseVersion);
            r = s.executeQuery();
            DBUtil.logDebug("Getting licenses for customer: " + id + " tenant: " + tenant
            		+ " version: " + version + " licenseVersion: " + licenseVersion);
        	// Loops over every matching row; each one is read by index for columns 1 to 10 and by
        	// label for the last three.
        	while (r.next()) {
	        	LicenseInfo li = new LicenseInfo();
        		String trial = r.getString(1);
        		li.customerId = id;
        		li.version = version;
        		li.plan = r.getString(2);
	        	li.edition = r.getString(3);
	        	// The trial column is read as text: null or "0" gives false, and any other text
	        	// gives true, so a stored "1" reads as trial.
	        	li.trial = (trial == null || "0".equals(trial)) ? false : true;
	        	li.license = r.getString(4);
	        	li.maxUsers = r.getInt(5);
        		li.maxNamedUsers = r.getInt(6);
        		li.maxForms = r.getInt(7);
	        	li.maxSubmissions = r.getInt(8);

	        	// A licenseVersion of 0, NULL or a negative value becomes DEFAULT_LICENSE_VERSION;
	        	// for example, a stored 5 stays 5.
	        	int lv = r.getInt(9);
	        	li.licenseVersion = lv > 0 ? lv : DEFAULT_LICENSE_VERSION;
	        	li.customData = r.getString(10);
	        	// Columns 1 to 10 are read by position, so their order must match the SELECT list,
	        	// while lastUpdated, createdOn and licenseId are read by name.
	        	li.lastUpdated = r.getDate("lastUpdated");
	            li.createdOn = r.getDate("createdOn");
	            li.licenseId = r.getString("licenseId");

	        	l.add(li);
        	}
        } catch (Exception e) {
            DBUtil.logSevere("Could not get licenses for customer: " + id + " tenant: " + tenant
            		+ " version: " + version, e);
        	// Returning from catch still runs the finally block, so resources are released before
        	// the null reaches the caller.
        	return null;
        } finally {
            DBUtil.close(r, s, c);
        }
        return l;
	}

    /**
     * Get the license associated with a customer and version, edition
     * @param id the customer id
     * @param version
     * @param edition
     * @return the LicenseInfo of the first matching license, or null
     */
    private static final String GET_CUSTOMER_LICENSES_FOR_VERSION_AND_EDITION_SQL = "SELECT " +
	"trial, plan, edition, license, maxUsers, maxNamedUsers, maxForms, maxSubmissions, licenseVersion, lastUpdated, createdOn, licenseId " +
	"from licenses where customerId=? and tenant=? and version=? and edition=?";
    /**
     * Reads at most one row. The SQL has no ORDER BY, so when several rows share the key, which
     * one is returned is left to the database. Returns null both when nothing matches and on
     * error.
     */
    public static LicenseInfo getCustomerLicenseInfoForVersionAndEdition(String tenant, String id, String version, String edition) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(GET_CUSTOMER_LICENSES_FOR_VERSION_AND_EDITION_SQL);
            s.setString(1, id);
    		s.setString(2, tenant);
            s.setString(3, version);
            s.setString(4, edition);
            r = s.executeQuery();
            DBUtil.logDebug("Getting licenses for customer: " + id + " tenant: " + tenant
            		+ " version: " + version + " edition: " + edition);
    		// An empty result returns null at once; the finally block still closes the result set,
    		// statement and connection.
    		if (!r.next()) return null;
        	LicenseInfo li = new LicenseInfo();
    		String trial = r.getString(1);
    		li.customerId = id;
    		li.version = version;
    		li.plan = r.getString(2);
        	// The edition is copied from the argument, not read from the row.
        	li.edition = edition;
        	// Applies the same trial rule as the list reader (null or "0" is false), written as a
        	// single boolean expression.
        	li.trial = trial != null && !"0".equals(trial);
        	li.license = r.getString(4);
	    	li.maxUsers = r.getInt(5);
    		li.maxNamedUsers = r.getInt(6);
    		li.maxForms = r.getInt(7);
        	li.maxSubmissions = r.getInt(8);
        	int lv = r.getInt(9);
        	// customData is not selected by this query, so this method does not set it on the
        	// returned object.
        	li.licenseVersion = lv > 0 ? lv : DEFAULT_LICENSE_VERSION;
        	li.lastUpdated = r.getDate("lastUpdated");
            li.createdOn = r.getDate("createdOn");
            li.licenseId = r.getString("licenseId");
            return li;
        } catch (Exception e) {
            DBUtil.logSevere("Getting licenses for customer: " + id + " tenant: " + tenant
            		+ " version: " + version + " edition: " + edition, e);
        	return null;
        } finally {
            DBUtil.close(r, s, c);
        }
	}

    private static final String REMOVE_CUSTOMER_LICENSE_BY_ID_SQL = "DELETE from licenses where licenseId=?";
    /**
     * Remove a customer license.
     * @param licenseId
     */
    public static void removeLicenseById(String licenseId) {
        // Deletes every row carrying the license id. Failures are logged and swallowed, so callers
        // cannot tell a missing row from a failed delete.
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(REMOVE_CUSTOMER_LICENSE_BY_ID_SQL);
            s.setString(1, licenseId);
            s.executeUpdate();
            DBUtil.logDebug("Removed license id: " + licenseId);
        } catch (Exception e) {
            DBUtil.logSevere("Could not remove license id: " + licenseId, e);
        	return;
        } finally {
            DBUtil.close(r, s, c);
        }
	}

    private static final String REMOVE_CUSTOMER_LICENSE_SQL = "DELETE from licenses where customerId=? and tenant=? and version=? and edition=?";
    /**
     * Deletes all rows matching customer, tenant, version and edition; errors are logged, not
     * thrown.
     */
    public static void removeCustomerLicenseInfoForVersionAndEdition(String tenant, String id, String version, String edition) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(REMOVE_CUSTOMER_LICENSE_SQL);
            s.setString(1, id);
    		s.setString(2, tenant);
            s.setString(3, version);
            s.setString(4, edition);
            s.executeUpdate();
            DBUtil.logDebug("Removed licenses for customer: " + id + " tenant: " + tenant
            		+ " version: " + version + " edition: " + edition);
        } catch (Exception e) {
            DBUtil.logSevere("Could not remove licenses for customer: " + id + " tenant: " + tenant
            		+ " version: " + version + " edition: " + edition, e);
        	return;
        } finally {
            DBUtil.close(r, s, c);
        }
	}

    private static final String REMOVE_CUSTOMER_LICENSE_V_SQL = "DELETE from licenses where customerId=? and tenant=? and version=?";
    /**
     * Broader than the edition variant: it deletes every edition of the given version for the
     * customer and tenant. Passing version "SAAS" would remove the SaaS row.
     */
    public static void removeCustomerLicenseInfoForVersion(String tenant, String id, String version) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(REMOVE_CUSTOMER_LICENSE_V_SQL);
            s.setString(1, id);
    		s.setString(2, tenant);
            s.setString(3, version);
            s.executeUpdate();
            DBUtil.logDebug("Removed licenses for customer: " + id + " tenant: " + tenant
            		+ " version: " + version);
        } catch (Exception e) {
            DBUtil.logSevere("Could not remove licenses for customer: " + id + " tenant: " + tenant
            		+ " version: " + version, e);
        	return;
        } finally {
            DBUtil.close(r, s, c);
        }
	}

    /**
     * Return the SaaS license info for customerId
     * @param id the customer Id
     * @return the SaaS license info, or null
     */
    private static final String SAAS_USER_INFO_SQL = "SELECT plan,edition,startDate,endDate,tempUnexpired,trial,maxUsers,maxNamedUsers," +
	"maxForms,maxSubmissions,wizards,billingData from licenses where customerId = ? and tenant = ? and version = 'SAAS'";
    /**
     * The version literal 'SAAS' is written into the SQL rather than bound. Only the first
     * matching row is mapped, and null is returned when no row exists or a query fails.
     */
    public static SaaSUserInfo getSaaSUserInfo(String tenant, String id) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
        	c = DBUtil.getDataSource().getConnection();
        	s = c.prepareStatement(SAAS_USER_INFO_SQL);
        	s.setString(1, id);
    		s.setString(2, tenant);
        	r = s.executeQuery();
            DBUtil.logDebug("Getting SaaS license info for customer: " + id + " tenant: " + tenant);
        	if (!r.next()) return null;
    		SaaSUserInfo sui = new SaaSUserInfo();
    		sui.tenantId = tenant;
    		sui.customerId = id;
    		sui.version = "SAAS";
    		sui.plan = r.getString("plan");
    		sui.edition = r.getString("edition");
        	// endDate is read twice: once as the driver's text form into the endDate field, and
        	// once as a Date passed to setEndDateAsDate.
        	sui.endDate = r.getString("endDate");
        	sui.setEndDateAsDate(r.getDate("endDate"));
        	sui.setStartDateAsDate(r.getDate("startDate"));
        	// ResultSet.getBoolean returns false for SQL NULL, so a NULL tempUnexpired or trial
        	// reads as false.
        	sui.tempUnexpired = r.getBoolean("tempUnexpired");
        	sui.trial= r.getBoolean("trial");
        	sui.maxUsers = r.getInt("maxUsers");
    		sui.maxNamedUsers = r.getInt("maxNamedUsers");
    		sui.maxForms = r.getInt("maxForms");
    		sui.maxSubmissions = r.getInt("maxSubmissions");
    		sui.wizards = r.getString("wizards");
    		sui.billingData = r.getString("billingData");
    		return sui;
        }
        catch (Exception e) {
            DBUtil.logSevere("Could not get SaaS license info for customer: " + id + " tenant: " + tenant, e);
        	return null;
        }
        finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Get all licenses for customerId in JDBC
     * @param id the customerId
     * @param version
     * @param edition
     * @return lists of licenses 
     */
   private static final String GET_CUSTOMER_LICENSE_FOR_VERSION_AND_EDITION_SQL =
        "SELECT license from licenses where customerId = ? and tenant = ? and edition = ? and version = ?";
   /**
    * Returns only the license text of each matching row: an empty list when none match, null on
    * error.
    */
   public static List<String> getCustomerLicenseForVersionAndEdition(String tenant, String id, String version, String edition) {
        List<String> l = new ArrayList<String>(1);
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
        	c = DBUtil.getDataSource().getConnection();
        	s = c.prepareStatement(GET_CUSTOMER_LICENSE_FOR_VERSION_AND_EDITION_SQL);
        	s.setString(1, id);
    		s.setString(2, tenant);
        	// edition is bound before version because the SQL lists edition first, even though the
        	// method takes version before edition.
        	s.setString(3, edition);
        	s.setString(4, version);
        	r = s.executeQuery();
        	while (r.next()) {
        		l.add(r.getString(1));    
        	}
            DBUtil.logDebug("Got customer licenses for id: " + id + " in tenant: " + tenant
            		+ " version: " + version + " edition: " + edition);
        	// Returning inside try still runs finally, so the list is handed back after the
        	// resources are closed.
        	return l;
        }
        catch (Exception e) {
            DBUtil.logSevere("Could not get customer licenses for id: " + id + " in tenant: " + tenant
            		+ " version: " + version + " edition: " + edition, e);
        	return null;
        }
        finally {
            DBUtil.close(r, s, c);
        }
    }

   private static final String REMOVE_LICENSE_FORM_SQL = "DELETE from licenseForms where userId=? and tenant=?";
   private static final String INSERT_LICENSE_FORM_SQL = "INSERT INTO licenseForms (userId,tenant,formurl) VALUES (?,?,?)";
   /**
    * Removes any previous license form associated with this user, then inserts this.
    * @param userId
    * @param tenant
    * @param formurl
    */
   public static void insertLicenseFormUrl(String userId, String tenant, String formurl) {

       // Deletes this user's form rows for the tenant and then inserts the new URL on the same
       // connection, so repeated calls replace the stored URL rather than add a second one.
       Connection c = null;
       PreparedStatement s = null;
       ResultSet r = null;
       try {
       	c = DBUtil.getDataSource().getConnection();
       	s = c.prepareStatement(REMOVE_LICENSE_FORM_SQL);
       	s.setString(1, userId);
    	s.setString(2, tenant);
       	s.executeUpdate();
        DBUtil.logDebug("Removed license form URL (for user " + userId + ")");

        // The delete statement is closed here because s is then reassigned, and the finally block
        // closes only the statement s holds at the end.
        if (s != null) {
            try { s.close(); } catch (Exception e) { DBUtil.logWarn("Cloud not close JDBC connection", e); }
        }
       	// Inserted after the delete, so for one call the new row exists alongside no earlier row
       	// from the same user and tenant.
       	s = c.prepareStatement(INSERT_LICENSE_FORM_SQL);
       	s.setString(1, userId);
    	s.setString(2, tenant);
       	s.setString(3, formurl);
       	s.executeUpdate();
        DBUtil.logDebug("Inserted license form URL (for user " + userId + "): " + formurl);
       }
       catch (Exception e) {
    	   // Errors in either statement are logged as a warning and swallowed; the caller gets no
    	   // signal that the URL was not stored.
    	   DBUtil.logWarn("Could not insert license form URL (for user " + userId + "): " + formurl, e);
       }
       finally {
       	DBUtil.close(r, s, c);
       }
   }

   private static final String GET_LICENSE_FORM_SQL = "SELECT formurl from licenseForms where userId=? and tenant=?";
   /**
    * Returns the license form url for this user
    * @param userId
    * @param tenant
    * @return the form url, or null
    */
   public static String getLicenseFormUrl(String userId, String tenant) {

       Connection c = null;
       PreparedStatement s = null;
       ResultSet r = null;
       try {
       	c = DBUtil.getDataSource().getConnection();
       	s = c.prepareStatement(GET_LICENSE_FORM_SQL);
       	s.setString(1, userId);
    	s.setString(2, tenant);
       	r = s.executeQuery();
        DBUtil.logDebug("Got license form URL for user: " + userId);
       	// Only the first row's formurl is returned. null means either no row or an error, and the
       	// two cannot be told apart.
       	if (!r.next()) return null;
       	return r.getString("formurl");
       }
       catch (Exception e) {
    	   DBUtil.logWarn("Could not get license form URL for user: " + userId, e);
           return null;
       }
       finally {
       	DBUtil.close(r, s, c);
       }
   }

   /**
    * Joins licenseForms to users on userId and tenant, so the caller can look up a form URL by the
    * user's numeric id alone.
    */
   private static final String GET_LICENSE_FORM_BY_ID_SQL = "SELECT formurl from licenseForms lf join users u on lf.userId=u.userid and lf.tenant=u.tenant where u.id=?";
   /**
    * Returns the license form url for the userId (ie, using user primary key)
    * @param id
    * @return the form url, or null
    */
   public static String getLicenseFormUrlById(int id) {
       Connection c = null;
       PreparedStatement s = null;
       ResultSet r = null;
       try {
       	c = DBUtil.getDataSource().getConnection();
       	s = c.prepareStatement(GET_LICENSE_FORM_BY_ID_SQL);
       	s.setInt(1, id);
       	r = s.executeQuery();
        DBUtil.logDebug("Got license form URL for user id: " + id);
       	// null when the user has no form row or the id matches no user.
       	if (!r.next()) return null;
       	return r.getString("formurl");
       }
       catch (Exception e) {
    	   DBUtil.logWarn("Could not get license form URL for user id: " + id, e);
           return null;
       }
       finally {
       	DBUtil.close(r, s, c);
       }
   }

   private static final String INSERT_LICENSE_PING_SQL = "INSERT INTO licensePings (pingType,licenseId,response,obvefenVersion,localAddress,remoteAddress,localName) VALUES (?,?,?,?,?,?,?)";
	/**
	 * Records one ping row. Failures, including a null localName failing on length(), are caught,
	 * logged as a warning and not rethrown, so a ping never interrupts the caller.
	 */
	public static void insertLicensePing(String licenseId, String pingType, String response,
	    String obvefenVersion, String localAddr, String remoteAddr, String localName) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(INSERT_LICENSE_PING_SQL);
    		s.setString(1, pingType);
    		s.setString(2, licenseId);
    		s.setString(3, response);
    		s.setString(4, obvefenVersion);
    		s.setString(5, localAddr);
    		s.setString(6, remoteAddr);
    		// localName is cut to its first 32 characters: a 40-character name keeps 32, while a
    		// name of 31 characters or fewer passes unchanged.
    		s.setString(7, localName.length() < 32 ? localName : localName.substring(0, 32));
	        s.executeUpdate();
            // Uses the logger's placeholder form directly instead of DBUtil.logDebug.
            DBUtil.LOGGER.debug("Inserted license ping for license Id: {}", licenseId);
        } catch (Exception e) {
            DBUtil.logWarn("Could not inserte license ping for license Id: " + licenseId, e);
        } finally {
            DBUtil.close(r, s, c);
        }
	}

   private static final String GET_LICENSE_EXPIRATION_SQL = "SELECT customerId,endDate from licenses where licenseId=?";
	/**
	 * Returns a two-element array: index 0 is the customerId as a String and index 1 is endDate as
	 * a java.sql.Date, which may be null. Returns null when no row matches or on error, and
	 * callers must cast each element.
	 */
	public static Object[] getLicenseExpiration(String licenseId) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getDataSource().getConnection();
            s = c.prepareStatement(GET_LICENSE_EXPIRATION_SQL);
    		s.setString(1, licenseId);
	        r = s.executeQuery();
	        DBUtil.LOGGER.debug("Got license expiration for license Id: {}", licenseId);
           	if (!r.next()) return null;
           	Object[] o = new Object[2];
           	o[0] = r.getString(1);
           	// getDate yields java.sql.Date, so element 1 carries only the stored date value.
           	o[1] = r.getDate(2);
			return o;
        } catch (Exception e) {
            DBUtil.logWarn("Error getting license expiration for license Id: " + licenseId, e);
        	return null;
        } finally {
            DBUtil.close(r, s, c);
        }
	}

}
