/*
 * Stand-in for the query server's extension API, which no registry serves: only the members that
 * the extensions of this project and the stand-in server call, worked out from those calls.
 */
package com.telrator.extension;

import java.sql.SQLException;

/**
 * A procedure, or the next hook of a chain, as the server hands it to an extension.
 */
public interface ProcedureReference {

	void invoke(Object[] inputValues) throws CustomProcedureException, SQLException;

	Object getOutputValue(int index) throws CustomProcedureException, SQLException;

	Object[] getOutputValues() throws CustomProcedureException, SQLException;

	int getNumAffectedRows() throws CustomProcedureException, SQLException;

	void close() throws CustomProcedureException, SQLException;
}
