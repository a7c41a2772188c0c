/*
 * Drives InMemKeyTable through PROC on InMemKeyHookTest's server; a key added by the second input
 * stays listed until a third input removes it.
 */
package com.telrator.cjp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InMemKeyTableTest {

	@Test
	public void addedKeysStayListedUntilRemoved() throws Exception {
		assertEquals("[1]\n[2]\n[x2]\n[0]\n", InMemKeyHookTest.run(
				"select count(*) from PROC('InMemKeyTable', 'x1', NULL)",
				"select count(*) from PROC('InMemKeyTable', 'x2', NULL)",
				"select * from PROC('InMemKeyTable', NULL, 'x1')",
				"select count(*) from PROC('InMemKeyTable', NULL, 'x2')"));
	}
}
