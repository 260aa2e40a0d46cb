package com.obvefen.billing.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBUtilDatabaseTest {

    DataSource ds;

    @BeforeEach
    void database() throws Exception {
        ds = TestDatabase.install();
    }

    @Test
    void resolvesMySqlDialect() {
        assertEquals(DBDialect.MYSQL, DBDialectResolver.resolve(ds));
    }

    @Test
    void addParamBuildsAnInsertThatStoresQuotedLiteralsExactly() throws Exception {
        StringBuilder names = new StringBuilder("version");
        StringBuilder values = new StringBuilder("'DL'");
        DBUtil.addParam("O'Brien", names, "customerName", values, true);
        DBUtil.addParam("a\\b'", names, "customerId", values, true, false);
        DBUtil.addParam(7, names, "maxUsers", values, false);
        DBUtil.addParam(null, names, "plan", values, true);
        DBUtil.addParam("", names, "edition", values, true);
        assertEquals("version,customerName,customerId,maxUsers", names.toString());
        assertEquals("'DL','O''Brien','a\\\\b''',7", values.toString());

        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO licenses (" + names + ") VALUES (" + values + ")");
        }
        assertEquals("O'Brien", TestDatabase.queryOne("SELECT customerName FROM licenses WHERE maxUsers=?", 7));
        assertEquals("a\\b'", TestDatabase.queryOne("SELECT customerId FROM licenses WHERE maxUsers=?", 7));

        assertThrows(IllegalArgumentException.class,
                () -> DBUtil.addParam("", new StringBuilder(), "plan", new StringBuilder(), true, false));
    }

    @Test
    void insertNewDownloadStoresEachColumn() throws Exception {
        DownloadDBUtil.insertNewDownload("t1", "cust", "Acme", "DL");
        assertEquals("t1", TestDatabase.queryOne(
                "SELECT tenant FROM downloads WHERE customerId=? AND customerName=? AND version=?", "cust", "Acme", "DL"));
    }
}
