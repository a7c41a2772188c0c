/*
 * Stand-in for the query server's extension API, which no registry serves: only the members that
 * the extensions of this project and the stand-in server call, worked out from those calls.
 */
package com.telrator.extension;

import java.sql.SQLException;

/**
 * Rows handed out by a procedure; next() gives null after the last row.
 */
public interface CustomCursor {

	ParameterInfo[] getColumnInfo();

	Object[] next() throws CustomProcedureException, SQLException;

	void close() throws CustomProcedureException, SQLException;
}
