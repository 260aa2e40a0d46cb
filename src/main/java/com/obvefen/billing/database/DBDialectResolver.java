/*
 * Finds the DBDialect of a data source by reading the product name from its connection metadata
 * and matching it against known names. The connection is borrowed through Spring's DataSourceUtils
 * and returned through DBUtil.close, which releases it against the data source held by DBUtil. The
 * result is null when the name matches nothing or the metadata cannot be read. GENERIC is never
 * returned from here, so callers must handle null.
 */
package com.obvefen.billing.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DBDialectResolver {

    /**
     * The logger name is a fixed string outside this class's package, so log configuration must
     * target that exact name.
     */
    private static final Logger logger = LoggerFactory.getLogger("com.obvefen.jdbc.DBDialectResolver");

    /**
     * Most checks are exact matches; a few use a prefix because the product name carries more text
     * after it. For example, any name starting with "DB2/" maps to DB2 whatever follows.
     */
    public static DBDialect resolve(DataSource dataSource) {
        // Use DataSourceUtils to get the connection so an existing
        // (transaction-bound) connection is reused rather than a new one opened
        Connection connection = DataSourceUtils.getConnection(dataSource);
        // Declared outside the try so the catch can put the name read so far into its warning; it
        // is still null if getMetaData throws.
        String databaseName = null;
        try {
            DatabaseMetaData metaData = connection.getMetaData();

            databaseName = metaData.getDatabaseProductName();
            if ("HSQL Database Engine".equals(databaseName)) {
                return DBDialect.HSQL;
            } else if ("H2".equals(databaseName)) {
                return DBDialect.H2;
            } else if ("MySQL".equals(databaseName)) {
                return DBDialect.MYSQL;
            } else if ("PostgreSQL".equals(databaseName)) {
                return DBDialect.POSTGRES;
            } else if ("Apache Derby".equals(databaseName)) {
                return DBDialect.DERBY;
            } else if ("ingres".equalsIgnoreCase(databaseName)) {
                return DBDialect.INGRES;
            } else if (databaseName.startsWith("Microsoft SQL Server")) {
                return DBDialect.SQLSERVER;
            } else if ("Sybase SQL Server".equals(databaseName)
                    || "Adaptive Server Enterprise".equals(databaseName)) {
                return DBDialect.SYBASE;
            } else if (databaseName.startsWith("Adaptive Server Anywhere")) {
                return DBDialect.SYBASE_ANYWHERE;
            } else if ("Informix Dynamic Server".equals(databaseName)) {
                return DBDialect.INFORMIX;
            } else if (databaseName.startsWith("DB2/")) {
                return DBDialect.DB2;
            } else if ("Oracle".equals(databaseName)) {
                return DBDialect.ORACLE;
            }
            // An unrecognised engine yields null rather than GENERIC.
            return null;
        } catch (SQLException e) {
        	logger.warn("Could not resolve database dialect for {}: {}",
        			databaseName, e.getMessage());
        } finally {
        	// Runs on every exit, including the early returns inside the if-chain, so the borrowed
        	// connection is released each time.
        	DBUtil.close(null,null,connection);
        }
        return null;
    }

}
