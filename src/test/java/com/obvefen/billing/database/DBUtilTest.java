package com.obvefen.billing.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DBUtilTest {

    @Test
    void dbDatesBothWays() {
        Date d = DBUtil.dbDate2JavaDate("2026-03-04");
        assertEquals(new Date(126, 2, 4), d);
        assertEquals("2026-03-04", DBUtil.javaDate2DbDate(d));
        assertNull(DBUtil.dbDate2JavaDate("March 4"));
        assertNull(DBUtil.dbDate2JavaDate(null));
        assertNull(DBUtil.javaDate2DbDate(null));
        assertEquals(LocalDate.now().toString(), DBUtil.getNewDbDate());
    }

    @Test
    void paypalDatesAndAmounts() throws Exception {
        assertEquals("2010-01-05", DBUtil.paypal2DbDate("10:15:30 Jan 05, 2010 PST"));
        assertThrows(ParseException.class, () -> DBUtil.paypal2DbDate("2010-01-05"));
        assertEquals(1234.5f, DBUtil.amount2Number("$1,234.50"));
        assertEquals(12.5f, DBUtil.amount2Number("12.50"));
        assertThrows(ParseException.class, () -> DBUtil.amount2Number("twelve"));
    }
}
