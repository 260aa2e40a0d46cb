/*
 * Lists the database engines whose SQL dialect the billing code can tell apart.
 */
package com.obvefen.billing.database;

public enum DBDialect {
	GENERIC,
	HSQL,
	H2,
	MYSQL,
	POSTGRES,
	DERBY,
	INGRES,
	SQLSERVER,
	SYBASE,
	SYBASE_ANYWHERE,
	INFORMIX,
	DB2,
	ORACLE,
	
}
