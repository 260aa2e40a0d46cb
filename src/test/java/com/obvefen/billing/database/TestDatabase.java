package com.obvefen.billing.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The MariaDB test database that test.sh creates. Settings: system properties billing.db.url,
 * billing.db.user, billing.db.password, or environment BILLING_DB_URL (else BILLING_DB_NAME on
 * localhost), BILLING_DB_USER, BILLING_DB_PASSWORD.
 */
public final class TestDatabase {

    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("billing.db." + name);
        if (value == null) value = System.getenv("BILLING_DB_" + name.toUpperCase());
        return value != null ? value : defaultValue;
    }

    /** Hands DBUtil a data source on the test database and empties its tables. */
    public static DataSource install() throws SQLException {
        String url = setting("url", "jdbc:mysql://localhost:3306/" + setting("name", "billing_test"));
        DataSource ds = new DriverManagerDataSource(url, setting("user", "billing"), setting("password", "billing"));
        DBUtil.setDataSource(ds);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            for (String table : new String[] {"licenses", "licenseForms", "licensePings", "downloads", "users"}) {
                s.executeUpdate("DELETE FROM " + table);
            }
        }
        return ds;
    }

    public static void execute(String sql, Object... params) throws SQLException {
        try (Connection c = DBUtil.getDataSource().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]);
            s.executeUpdate();
        }
    }

    /** The first column of the first row, or null when there is none. */
    public static Object queryOne(String sql, Object... params) throws SQLException {
        try (Connection c = DBUtil.getDataSource().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getObject(1) : null;
            }
        }
    }
}
