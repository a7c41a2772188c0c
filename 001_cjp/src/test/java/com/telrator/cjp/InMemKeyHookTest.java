/*
 * Runs SQL requests through a StandInServer on ds1 that has InMemKeyHook as its one hook and
 * InMemKeyTable behind PROC, then compares the printed output. PROC's second input adds a key and
 * its third removes one, and its count is the number of keys left. A closing count of 0 therefore
 * checks that each request's keys were taken out again.
 */
package com.telrator.cjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telrator.standin.StandInServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;

/**
 * Statements through the stand-in server started on ds1 with InMemKeyHook and InMemKeyTable, as
 * the README starts it. ORDERS shows only the order lines whose keys are in the set.
 */
public class InMemKeyHookTest {

	/**
	 * Joins the statements with newlines because serve takes one request per line, and returns all
	 * it printed: one row per line, else "n rows affected", or "ERROR: " and the message.
	 */
	static String run(String... statements) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StandInServer.start(new String[] { "ds1", InMemKeyHook.class.getName(), InMemKeyTable.class.getName() })
				.serve(new BufferedReader(new StringReader(String.join("\n", statements))), new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void selectOnOrdersSeesItsKeysOnlyWhileItRuns() throws Exception {
		assertEquals("[k1, 1, pen]\n[k1, 2, ink]\n[k3, 1, stapler]\n[k2, 1, paper]\n[0]\n", run(
				"select * from orders where order_key in ('k1', 'k3')",
				"select * from orders where order_key = 'k2'",
				"select count(*) from PROC('InMemKeyTable', NULL, NULL)"));
	}

	@Test
	public void keyStaysWhileAnotherAddHoldsItAndLeavesWhenTheRequestFails() throws Exception {
		// k2 is added through PROC first, so it is still held after the orders requests and the
		// plain select shows only its row; the failing request on k3 must still leave 0 keys.
		String out = run(
				"select count(*) from PROC('InMemKeyTable', 'k2', NULL)",
				"select * from orders where order_key = 'k2'",
				"select * from orders",
				"select count(*) from PROC('InMemKeyTable', NULL, 'k2')",
				"select nosuch from orders where order_key = 'k3'",
				"select count(*) from PROC('InMemKeyTable', NULL, NULL)");
		assertTrue(out, out.startsWith("[1]\n[k2, 1, paper]\n[k2, 1, paper]\n[0]\nERROR: "));
		assertTrue(out, out.endsWith("\n[0]\n"));
	}

	@Test
	public void inListOfNumbersOrSubqueryRuns() throws Exception {
		// Neither select prints a row, and the final [0] shows that no key stayed behind.
		assertEquals("[0]\n", run(
				"select * from orders where line_no in (1, 2)",
				"select * from orders where order_key in (select order_key from order_lines)",
				"select count(*) from PROC('InMemKeyTable', NULL, NULL)"));
	}

	@Test
	public void selectOnTableNotListedAddsNoKey() throws Exception {
		// The select on the view prints no row, so reading through order_keys put no k2 in the
		// set.
		assertEquals("0 rows affected\n", run(
				"create view order_keys as select KEY_VAL from PROC('InMemKeyTable', NULL, NULL)",
				"select * from order_keys where KEY_VAL = 'k2'"));
	}
}
