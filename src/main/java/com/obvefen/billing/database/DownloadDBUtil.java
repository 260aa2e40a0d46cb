/*
 * Records one download by inserting a row into the downloads table with bound parameters. A
 * failure of any kind is logged with its cause and then rethrown as an unchecked
 * IllegalStateException, which does not carry the cause. The connection is handed back through
 * DBUtil.close on both paths.
 */
package com.obvefen.billing.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DownloadDBUtil {

    private static final String INSERT_NEW_DOWNLOAD_SQL =
            "INSERT INTO downloads (customerId,tenant,customerName, version) VALUES (?,?,?,?)";


    public static void insertNewDownload(String tenant,String customerId, String customerName, String version) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            // Takes a connection straight from the shared data source, so DBUtil.setDataSource
            // must have been called first.
            connection = DBUtil.getDataSource().getConnection();
            statement = connection.prepareStatement(INSERT_NEW_DOWNLOAD_SQL);
            // Parameters follow the SQL column list, not the method's argument order: customerId
            // is bound first and tenant second.
            statement.setString(1, customerId);
            statement.setString(2, tenant);
            statement.setString(3, customerName);
            statement.setString(4, version);
            statement.executeUpdate();
            DBUtil.logDebug("Inserted new download for customer: " + customerId+" in tenant"+ tenant);
        } catch (Exception e) {
            DBUtil.logSevere("Could not insert new download for customer: " + customerId+" in tenant"+ tenant, e);
            throw new IllegalStateException("Could not insert new download for customer: " + customerId+" in tenant"+ tenant);
        } finally {
            // Runs on success and failure alike, so the connection is released even when the
            // insert throws.
            DBUtil.close(resultSet, statement, connection);
        }
    }
}
