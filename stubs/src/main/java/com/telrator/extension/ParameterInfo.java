/*
 * Stand-in for the query server's extension API, which no registry serves: only the members that
 * the extensions of this project and the stand-in server call, worked out from those calls.
 */
package com.telrator.extension;

/**
 * One parameter of a procedure: its name, java.sql.Types code, direction (1 in, 4 out) and, for a
 * cursor, its columns.
 */
public class ParameterInfo {

	private final String name;
	private final int type;
	private final int direction;
	private final ParameterInfo[] columns;

	public ParameterInfo(String name, int type, int direction) {
		this(name, type, direction, null);
	}

	public ParameterInfo(String name, int type, int direction, ParameterInfo[] columns) {
		this.name = name;
		this.type = type;
		this.direction = direction;
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public ParameterInfo[] getColumns() {
		return columns;
	}
}
