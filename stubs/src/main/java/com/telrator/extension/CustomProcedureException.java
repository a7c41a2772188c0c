/*
 * Stand-in for the query server's extension API, which no registry serves: only the members that
 * the extensions of this project and the stand-in server call, worked out from those calls.
 */
package com.telrator.extension;

public class CustomProcedureException extends Exception {

	public CustomProcedureException(String message) {
		super(message);
	}
}
