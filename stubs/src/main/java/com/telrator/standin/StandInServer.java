/*
 * Stand-in for the query server that loads this project's extensions, which can't be had here. It
 * keeps its system tables and data in an in-memory H2 database, runs each line of standard input
 * as a request through a chain of hooks, serves the resource procedures that the hooks call, and
 * serves custom procedures to SQL as the table function PROC(name, inputs...).
 *
 * Start: StandInServer dataSourceName hookClass[,hookClass...] [procedureClass[,procedureClass...]]
 */
package com.telrator.standin;

import com.telrator.extension.CustomCursor;
import com.telrator.extension.CustomProcedure;
import com.telrator.extension.CustomProcedureException;
import com.telrator.extension.ExecutionEnvironment;
import com.telrator.extension.ParameterInfo;
import com.telrator.extension.ProcedureReference;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.h2.tools.SimpleResultSet;

public class StandInServer {

	/** The folder of the system tables, taken off table names before a statement runs. */
	private static final String SYSTEM_FOLDER = "/services/databases/system/";
	/** The folder that conf/createview.properties names for the resource procedures. */
	private static final String PROCEDURE_FOLDER = "/shared/ddlsupport";
	private static final HashMap<String,String> hmResourceProcedures = new HashMap<String,String>();
	static {
		hmResourceProcedures.put("createResource", "insert into ALL_RESOURCES (PARENT_PATH, RESOURCE_NAME, RESOURCE_TYPE, RESOURCE_SUBTYPE) values (?, ?, ?, ?)");
		hmResourceProcedures.put("updateSqlTable", "update ALL_RESOURCES set SQL_TEXT = ?2 where PARENT_PATH || '/' || RESOURCE_NAME = ?1 and RESOURCE_SUBTYPE = 'SQL_TABLE'");
		// a link's subtype is the type of what it points at
		hmResourceProcedures.put("createLink", "insert into ALL_RESOURCES (PARENT_PATH, RESOURCE_NAME, TARGET_PATH, RESOURCE_SUBTYPE, RESOURCE_TYPE) values (?, ?, ?, ?, 'LINK')");
		hmResourceProcedures.put("resourceExists", "select count(*) from ALL_RESOURCES where PARENT_PATH || '/' || RESOURCE_NAME = ? and RESOURCE_TYPE = ?");
		hmResourceProcedures.put("destroyResource", "delete from ALL_RESOURCES where PARENT_PATH = ? and RESOURCE_NAME = ? and RESOURCE_TYPE = ?");
	}
	/** Custom procedure classes by their getName(), and servers by their database's name, for PROC. */
	private static final HashMap<String,Class<?>> hmProcedures = new HashMap<String,Class<?>>();
	private static final HashMap<String,StandInServer> hmServers = new HashMap<String,StandInServer>();

	private final String sUrl;
	private final Connection conn;
	private final Properties properties = new Properties();
	private final String[] aHooks;
	private final List<Connection> alTransactions = new ArrayList<Connection>();

	public static void main(String[] args) throws Exception {
		start(args).serve(new BufferedReader(new InputStreamReader(System.in)), System.out);
	}

	public static StandInServer start(String[] args) throws Exception {
		// the procedures come first, as the start script's views call them
		if (args.length > 2) {
			for (String sClass : args[2].split(",")) {
				Class<?> procedure = Class.forName(sClass);
				hmProcedures.put(((CustomProcedure) procedure.newInstance()).getName(), procedure);
			}
		}
		return new StandInServer(args[0], args[1].split(","));
	}

	private StandInServer(String sDataSourceName, String[] aHooks) throws SQLException {
		// names in SQL match in any case, so that KEY_VAL finds a procedure's column key_val
		this.sUrl = "jdbc:h2:mem:standin" + hmServers.size() + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE";
		this.aHooks = aHooks;
		properties.setProperty("dataSourceName", sDataSourceName);
		conn = DriverManager.getConnection(sUrl);
		hmServers.put(conn.getCatalog(), this);
		conn.createStatement().execute("runscript from 'classpath:/standin.sql'");
	}

	/** Runs each line as a request and prints its rows, or its count of affected rows. */
	public void serve(BufferedReader in, PrintStream out) throws Exception {
		for (String sql; (sql = in.readLine()) != null; ) {
			if (sql.trim().isEmpty())
				continue;
			ProcedureReference request = lookupHook(0, conn);
			try {
				request.invoke(new Object[] { 1, sql, null });
				Object[] outputs = request.getOutputValues();
				if (outputs != null && outputs.length > 0 && outputs[0] instanceof CustomCursor) {
					CustomCursor cursor = (CustomCursor) outputs[0];
					for (Object[] row; (row = cursor.next()) != null; )
						out.println(Arrays.toString(row));
				} else {
					out.println(request.getNumAffectedRows() + " rows affected");
				}
			} catch (Exception e) {
				out.println("ERROR: " + e.getMessage());
			} finally {
				request.close();
				// a transaction that was not committed is rolled back
				for (Connection transaction : alTransactions)
					transaction.close();
				alTransactions.clear();
			}
		}
	}

	/** A new instance of the hook at this place of the chain, or after the last one the statement itself. */
	private ProcedureReference lookupHook(int iHook, Connection conn) throws SQLException {
		if (iHook == aHooks.length)
			return new Statement(conn, null);
		try {
			CustomProcedure hook = (CustomProcedure) Class.forName(aHooks[iHook]).newInstance();
			hook.initialize(new Environment(conn, iHook + 1));
			return new Reference(hook);
		} catch (ReflectiveOperationException e) {
			throw new SQLException(e);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] args) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql.replace(SYSTEM_FOLDER, ""));
		for (int i = 0; args != null && i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}

	/**
	 * The table function PROC: creates the named custom procedure, invokes it with the inputs and
	 * gives the rows of its output cursor, under the columns that its parameters give the cursor.
	 */
	public static ResultSet proc(Connection conn, String sName, String... inputs) throws Exception {
		Class<?> procedureClass = hmProcedures.get(sName);
		if (procedureClass == null)
			throw new CustomProcedureException("No procedure " + sName);
		CustomProcedure procedure = (CustomProcedure) procedureClass.newInstance();
		SimpleResultSet rs = new SimpleResultSet();
		for (ParameterInfo parameter : procedure.getParameterInfo()) {
			if (parameter.getColumns() != null) {
				for (ParameterInfo column : parameter.getColumns())
					rs.addColumn(column.getName(), column.getType(), 0, 0);
			}
		}
		// H2 first asks for the columns alone, on a connection of this URL
		if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:"))
			return rs;
		procedure.initialize(hmServers.get(conn.getCatalog()).new Environment(conn, 0));
		procedure.invoke(inputs);
		for (Object output : procedure.getOutputValues()) {
			if (output instanceof CustomCursor) {
				for (Object[] row; (row = ((CustomCursor) output).next()) != null; )
					rs.addRow(row);
			}
		}
		procedure.close();
		return rs;
	}

	private class Environment implements ExecutionEnvironment {

		private final Connection conn;
		private final int iNextHook;

		Environment(Connection conn, int iNextHook) {
			this.conn = conn;
			this.iNextHook = iNextHook;
		}

		public void log(int level, String text) {
			System.err.println(level + " " + text);
		}

		public String getProperty(String name) {
			return properties.getProperty(name);
		}

		public ProcedureReference lookupNextHook() throws SQLException {
			return lookupHook(iNextHook, conn);
		}

		public ProcedureReference lookupProcedure(String path) throws CustomProcedureException {
			String sql = path.startsWith(PROCEDURE_FOLDER + "/") ? hmResourceProcedures.get(path.substring(PROCEDURE_FOLDER.length() + 1)) : null;
			if (sql == null)
				throw new CustomProcedureException("No procedure at " + path);
			return new Statement(conn, sql);
		}

		/** Procedure calls through the environment given take effect when it commits. */
		public ExecutionEnvironment createTransaction(int mode) throws SQLException {
			Connection transaction = DriverManager.getConnection(sUrl);
			transaction.setAutoCommit(false);
			alTransactions.add(transaction);
			return new Environment(transaction, iNextHook);
		}

		public void commit() throws SQLException {
			conn.commit();
		}

		public ResultSet executeQuery(String sql, Object[] args) throws SQLException {
			return prepare(conn, sql, args).executeQuery();
		}
	}

	/** A hook of the chain, as the hook before it sees it. */
	private static class Reference implements ProcedureReference {

		private final CustomProcedure procedure;

		Reference(CustomProcedure procedure) {
			this.procedure = procedure;
		}

		public void invoke(Object[] inputValues) throws CustomProcedureException, SQLException {
			procedure.invoke(inputValues);
		}

		public Object getOutputValue(int index) throws CustomProcedureException, SQLException {
			return procedure.getOutputValues()[index];
		}

		public Object[] getOutputValues() throws CustomProcedureException, SQLException {
			return procedure.getOutputValues();
		}

		public int getNumAffectedRows() throws CustomProcedureException, SQLException {
			return procedure.getNumAffectedRows();
		}

		public void close() throws CustomProcedureException, SQLException {
			procedure.close();
		}
	}

	/**
	 * A resource procedure, whose output values are the first row of its query, or, with no SQL of
	 * its own, the request's statement after the last hook, whose output is a cursor of its rows.
	 */
	private static class Statement implements ProcedureReference {

		private final Connection conn;
		private final String sql;
		private PreparedStatement ps;
		private Object[] outputs = new Object[0];
		private int iAffectedRows;

		Statement(Connection conn, String sql) {
			this.conn = conn;
			this.sql = sql;
		}

		public void invoke(Object[] inputValues) throws CustomProcedureException, SQLException {
			ps = sql == null ? prepare(conn, (String) inputValues[1], (Object[]) inputValues[2]) : prepare(conn, sql, inputValues);
			if (!ps.execute()) {
				iAffectedRows = ps.getUpdateCount();
				return;
			}
			CustomCursor cursor = cursor(ps.getResultSet());
			outputs = sql == null ? new Object[] { cursor } : cursor.next();
		}

		public Object getOutputValue(int index) {
			return outputs[index];
		}

		public Object[] getOutputValues() {
			return outputs;
		}

		public int getNumAffectedRows() {
			return iAffectedRows;
		}

		public void close() throws SQLException {
			if (ps != null)
				ps.close();
		}
	}

	private static CustomCursor cursor(final ResultSet rs) {
		return new CustomCursor() {

			public ParameterInfo[] getColumnInfo() {
				try {
					ResultSetMetaData md = rs.getMetaData();
					ParameterInfo[] columns = new ParameterInfo[md.getColumnCount()];
					for (int i = 0; i < columns.length; i++)
						columns[i] = new ParameterInfo(md.getColumnLabel(i + 1), md.getColumnType(i + 1), 0);
					return columns;
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}

			public Object[] next() throws SQLException {
				if (!rs.next())
					return null;
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getObject(i + 1);
				return row;
			}

			public void close() throws SQLException {
				rs.close();
			}
		};
	}
}
