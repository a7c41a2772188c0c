/*
 * Runs statements through a StandInServer on ds1 with CreateViewHook as its only hook and checks
 * the rows it leaves in ALL_RESOURCES. CREATE TABLE ... AS SELECT is expected to publish a
 * SQL_TABLE under /shared/views, with its table names rewritten to paths under
 * /services/databases/ds1/sales, plus a LINK under the catalog and schema containers. DROP TABLE
 * is expected to remove both and keep the containers.
 */
package com.telrator.example.hook;

import static org.junit.Assert.assertEquals;

import com.telrator.standin.StandInServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;

/**
 * Statements through the stand-in server started on ds1 with this hook, as the README starts it.
 */
public class CreateViewHookTest {

	/**
	 * PARENT_PATH order puts ds1, then c, then c/s, then /shared/views, so the expected rows come
	 * out in a fixed order.
	 */
	private static final String LIST = "select RESOURCE_NAME, RESOURCE_TYPE, RESOURCE_SUBTYPE, PARENT_PATH, TARGET_PATH, SQL_TEXT"
			+ " from /services/databases/system/ALL_RESOURCES where RESOURCE_NAME in ('c', 's', 't') order by PARENT_PATH";

	private static String run(String... statements) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StandInServer.start(new String[] { "ds1", CreateViewHook.class.getName() })
				.serve(new BufferedReader(new StringReader(String.join("\n", statements))), new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void createTablePublishesItsSqlTableAndDropTableRemovesThem() throws Exception {
		String create = "CREATE TABLE c.s.t AS SELECT id FROM orders WHERE id > 1";
		assertEquals("[c, CONTAINER, CATALOG_CONTAINER, /services/databases/ds1, null, null]\n"
				+ "[s, CONTAINER, SCHEMA_CONTAINER, /services/databases/ds1/c, null, null]\n"
				+ "[t, LINK, TABLE, /services/databases/ds1/c/s, /shared/views/t, null]\n"
				+ "[t, TABLE, SQL_TABLE, /shared/views, null, SELECT id FROM /services/databases/ds1/sales/orders WHERE id > 1]\n",
				run(create, LIST));
		// A new server starts for each run, so the create is repeated before DROP TABLE.
		assertEquals("[c, CONTAINER, CATALOG_CONTAINER, /services/databases/ds1, null, null]\n"
				+ "[s, CONTAINER, SCHEMA_CONTAINER, /services/databases/ds1/c, null, null]\n",
				run(create, "DROP TABLE c.s.t", LIST));
	}

	@Test
	public void tableNamedTwiceGetsItsPathOnceAtEachPlace() throws Exception {
		// CREATE VIEW is rewritten as well, and each occurrence of orders is given its path once.
		assertEquals("[select a.id from /services/databases/ds1/sales/orders a join /services/databases/ds1/sales/orders b on a.parent = b.id]\n",
				run("create view v_pairs as select a.id from orders a join orders b on a.parent = b.id",
						"select SQL_TEXT from /services/databases/system/ALL_RESOURCES where RESOURCE_NAME = 'v_pairs' and RESOURCE_TYPE = 'TABLE'"));
	}

	@Test
	public void leadingSpacesAndTablesListedWithCommas() throws Exception {
		// Leading spaces are tolerated, and each of the comma-listed tables is rewritten.
		assertEquals("[v2, select * from /services/databases/ds1/sales/orders, /services/databases/ds1/sales/customers]\n",
				run("   create view v2 as select * from orders, customers",
						"select RESOURCE_NAME, SQL_TEXT from /services/databases/system/ALL_RESOURCES where RESOURCE_TYPE = 'TABLE' and PARENT_PATH = '/shared/views'"));
	}

	@Test
	public void otherStatementsPassUnchanged() throws Exception {
		// A system-table query and a CREATE TABLE with no AS SELECT both pass through: orders is
		// listed and the create affects 0 rows.
		assertEquals("[orders]\n0 rows affected\n", run("select RESOURCE_NAME from /services/databases/system/ALL_RESOURCES where RESOURCE_NAME = 'orders'",
				"create table t2 (a int)"));
	}
}
