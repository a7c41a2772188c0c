/*
 * Stand-in for the query server's extension API, which no registry serves: only the members that
 * the extensions of this project and the stand-in server call, worked out from those calls.
 */
package com.telrator.extension;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * What the server offers an extension while it runs.
 */
public interface ExecutionEnvironment {

	void log(int level, String text);

	String getProperty(String name);

	ProcedureReference lookupNextHook() throws CustomProcedureException, SQLException;

	ProcedureReference lookupProcedure(String path) throws CustomProcedureException, SQLException;

	ExecutionEnvironment createTransaction(int mode) throws CustomProcedureException, SQLException;

	void commit() throws CustomProcedureException, SQLException;

	ResultSet executeQuery(String sql, Object[] args) throws CustomProcedureException, SQLException;
}
