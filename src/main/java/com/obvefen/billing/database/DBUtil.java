/*
 * Static helpers shared by the database classes: logging wrappers, one process-wide data source,
 * literal quoting for hand-built SQL, date and currency conversion, and resource cleanup.
 * setDataSource must be called before connections are borrowed or released through here. It also
 * clears the cached dialect, so quoteLiteral resolves the dialect again against the new source.
 * The formatters are shared static instances, so the conversions lock on DB_DATE_FORMAT or
 * AMOUNT_FORMAT, because the JDK's date and number formats are not thread-safe. addParam builds
 * matching column-name and column-value lists for an INSERT statement.
 */
package com.obvefen.billing.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DBUtil {
	
	public  static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.billing.database.DBUtil");

	
	
    public static void logDebug(String msg) {
        LOGGER.debug(msg);
    }
    public static void logWarn(String msg, Exception e) {
        // Passing the exception keeps its stack trace in the log; null logs the message alone.
        if (e != null) LOGGER.warn(msg, e);
        else LOGGER.warn(msg);
    }
    public static void logSevere(String msg, Exception e) {
        if (e != null) LOGGER.error(msg, e);
            else LOGGER.error(msg);
    }
    
	/**
	 * One process-wide data source, also used by close when it releases connections.
	 */
	private static DataSource dataSource = null;

	public static DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Clearing dialect makes the next quoteLiteral call resolve it against the new source.
	 */
	public static void setDataSource(DataSource ds) {
		dataSource= ds;
		dialect = null;
	}

	/**
	 * Resolved lazily on first use; volatile, so a value one thread resolves is seen by the
	 * others.
	 */
	private static volatile DBDialect dialect = null;

	/**
	 * Wraps the value in single quotes and doubles each embedded single quote; under the MYSQL
	 * dialect, backslashes are doubled first. For example, O'Brien becomes 'O''Brien', and under
	 * MYSQL a\b becomes 'a\\b'. With no data source set, the dialect stays null and only quotes
	 * are doubled.
	 */
	private static String quoteLiteral(String value) {
		// Reads the volatile field once, so the null check and the later comparison see the same
		// value.
		DBDialect d = dialect;
		if (d == null && dataSource != null) {
			d = DBDialectResolver.resolve(dataSource);
			dialect = d;
		}
		String escaped = value;
		if (d == DBDialect.MYSQL) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return "'" + escaped.replace("'", "''") + "'";
	}

    public static String getNewDbDate() {
        return javaDate2DbDate(new Date());
    }

    /**
     * Formats to the yyyy-MM-dd pattern, dropping the time of day; null input gives null.
     */
    public static String javaDate2DbDate(Date d) {
        if (d == null) return null;
        synchronized(DB_DATE_FORMAT) {
            return DB_DATE_FORMAT.format(d);
        }
    }

    /**
     * Text that does not parse gives null instead of an exception, so null means either null input
     * or a bad format.
     */
    public static Date dbDate2JavaDate(String d) {
        if (d == null) return null;
        synchronized(DB_DATE_FORMAT) {
        	try {
        		return DB_DATE_FORMAT.parse(d);
        	} catch(ParseException e) {
        		return null;
        	}
        }
    }

    /**
     * Parses with PAYPAL_DATE_FORMAT (time, month name, day, year, zone) and reformats to
     * yyyy-MM-dd; input that does not fit throws ParseException.
     */
    public static String paypal2DbDate(String paypalDate) throws ParseException {
        synchronized (DB_DATE_FORMAT) {
            return DB_DATE_FORMAT.format(PAYPAL_DATE_FORMAT.parse(paypalDate));
        }
    }

    /**
     * Parses with the default locale's currency format. If the text lacks the currency symbol, the
     * first parse fails, and the symbol is prepended for a second try. A failure on that second
     * try propagates as ParseException.
     */
    public static float amount2Number(String amount) throws ParseException {
    	synchronized (AMOUNT_FORMAT) {
    		try {
    			return AMOUNT_FORMAT.parse(amount).floatValue();
    		} catch(ParseException e) {
    			//assume the default currency
    			return AMOUNT_FORMAT.parse(CURRENCY_SYMBOL+amount).floatValue();
    		}
    	}
    }
    
    private static SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat PAYPAL_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss MMM dd, yyyy z");
    private static NumberFormat AMOUNT_FORMAT = NumberFormat.getCurrencyInstance();
    /**
     * The default locale's currency symbol, used to retry amounts written without it.
     */
    private static String CURRENCY_SYMBOL = AMOUNT_FORMAT.getCurrency().getSymbol();

    /**
     * Adds the column only when value is non-empty, so null and "" both leave the two builders
     * unchanged and the column is left out. When nullOk is false, an empty value throws instead.
     * Each call prepends a comma to both builders, so callers must account for the leading comma.
     * The string flag chooses quoting through quoteLiteral; otherwise the value is appended as-is.
     */
    public static void addParam(String value, StringBuilder columnNames, String name, StringBuilder columnValues, boolean string, boolean nullOk) {
        if (value != null && value.length() > 0) {
            columnNames.append(",");
            columnNames.append(name);
            columnValues.append(",");
            if (string) columnValues.append(quoteLiteral(value));
            else columnValues.append(value);
        } else if (!nullOk) {
            throw new IllegalArgumentException("Internal error: Param " + name + " does not permit NULL value.");
        }
    }

    /**
     * Overload that lets an empty value be skipped quietly.
     */
    public static void addParam(String value, StringBuilder columnNames, String name, StringBuilder columnValues, boolean string) {
        addParam(value, columnNames, name, columnValues, string, true);	
    }

    /**
     * The int is turned into text first, so it is never empty and is always added; string true
     * would quote it.
     */
    public static void addParam(int value, StringBuilder columnNames, String name, StringBuilder columnValues, boolean string) {
        addParam(""+value, columnNames,name, columnValues, string,true);
    }
    
    /**
     * Closes in reverse order of opening; each failure is logged and swallowed so the later
     * resources still get closed.
     */
    public static void close(ResultSet resultSet, Statement statement, Connection connection) {
       	if (resultSet != null) {
       		try {
       			resultSet.close();
       		} catch(Exception e) {
       			LOGGER.warn("Could not close JDBC Connection", e);
      		}
       	}
    	if (statement != null) {
    		try {
    			statement.close();
    		} catch(Exception e) {
    			LOGGER.warn("Could not close JDBC Statement", e);
    		}
    	}
    	close(connection);
    }
    
    public static void close( Connection c) {
       	if (c != null) {
           	// Goes through DataSourceUtils, so a connection bound to a Spring transaction stays
           	// open for that transaction; the release uses the static dataSource field.
           	DataSourceUtils.releaseConnection(c,dataSource);
       	}
    }
    
}
