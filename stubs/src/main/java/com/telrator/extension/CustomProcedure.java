/*
 * Stand-in for the query server's extension API, which no registry serves: only the members that
 * the extensions of this project and the stand-in server call, worked out from those calls.
 */
package com.telrator.extension;

import java.sql.SQLException;

/**
 * A procedure or request hook that the server creates, initializes, invokes, reads and closes.
 */
public interface CustomProcedure {

	void initialize(ExecutionEnvironment qenv) throws SQLException;

	ParameterInfo[] getParameterInfo();

	void invoke(Object[] inputValues) throws CustomProcedureException, SQLException;

	int getNumAffectedRows() throws CustomProcedureException, SQLException;

	Object[] getOutputValues() throws CustomProcedureException, SQLException;

	void close() throws CustomProcedureException, SQLException;

	String getName();

	String getDescription();

	boolean canCommit();

	void commit() throws SQLException;

	void rollback() throws SQLException;

	boolean canCompensate();

	void compensate(ExecutionEnvironment qenv) throws SQLException;
}
