package com.telrator.example.hook;

import com.telrator.extension.CustomProcedure;
import com.telrator.extension.CustomProcedureException;
import com.telrator.extension.ExecutionEnvironment;
import com.telrator.extension.ParameterInfo;
import com.telrator.extension.ProcedureReference;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Intercepts CREATE with a SELECT and DROP of TABLE or VIEW on statements of type 1. It builds or
 * removes resources through procedures under the configured procedure path, then hands the next
 * hook a query that returns no rows, so the chain still yields a cursor.
 */
public class CreateViewHook implements CustomProcedure {
	private ExecutionEnvironment qenv;
	private ProcedureReference nextHook;
	
	/**
	 * This is static, so every instance shares it. Each load overwrites the keys found in the
	 * file, but keys removed from the file keep their old values.
	 */
	private static Properties ddlsupport = new Properties();	
	private static final String dbServiceRoot="/services/databases";
	private static final String p_CisProcedurePath = "ddlsupport.ds.composite.mstr.procedure.path";
	private static final String p_CisTargetViewPath = "ddlsupport.ds.composite.targetfolder.path";
	
	private String sCisProcedurePath;
	private String sCisTargetViewPath;
	private String sCisSourceTablePath;
	
	// HashMap that stores the names of objects on Composite with their paths
	private HashMap<String, String> hmTableMap;
	/**
	 * Names are stored upper-cased. The map and set are never cleared, so entries from earlier
	 * statements stay for the life of the instance.
	 */
	private HashSet<String> hsProcedures;
	
	/*
	 * Return user friendly name for this hook.
	 */
	public String getName() {
		return "CreateView";
	}
	
	/*
	 * Return a description of this hook. 
	 */
	public String getDescription() {
		return "Executes Create View/Table statements.";
	}
	
	
	public void initialize(ExecutionEnvironment qenv) throws SQLException {
		this.qenv = qenv;
		this.qenv.log(2, "dataSourceName = " + this.qenv.getProperty("dataSourceName"));
		hmTableMap = new HashMap<String, String>();
		hsProcedures = new HashSet<String>();
	}
	
	/*
	 * Parameters of the hook: statement type, SQL text, statement parameters and the result cursor.
	 */
	public ParameterInfo[] getParameterInfo() {
		return new ParameterInfo[] {
				new ParameterInfo("type", Types.INTEGER, 1),
				new ParameterInfo("text", Types.VARCHAR, 1),
				new ParameterInfo("params", Types.OTHER, 1),
				new ParameterInfo("cursor", 5520, 4)
		};
	}
	
	public void invoke(Object[] inputValues) throws CustomProcedureException, SQLException {
		int type = (Integer)inputValues[0];
		String sql = (String)inputValues[1];
		
		// Only type 1 is inspected; every other type reaches the next hook unchanged.
		if (type == 1) {
			sql = proccessSql(sql);
		}
		
		nextHook = qenv.lookupNextHook();
				
		if (sql == null) {
			// just invoke the next Hook with a dummy query
			inputValues[1] = "select null from /services/databases/system/ALL_CATALOGS where null=1";
		}
		else {
			// pass the SQL down to the next Hook
			inputValues[1] = sql;
		}
		
		nextHook.invoke(inputValues);
	}
	
	private void loadPropertiesFile() throws CustomProcedureException {
		String filelocation = System.getenv("CIS_INSTALL_DIR")+"/conf/createview.properties";
		try (FileInputStream in = new FileInputStream(filelocation)) {
			// A missing or unreadable file is only logged. The paths then fall back to empty
			// strings, and procedure lookups become "/createResource" and so on.
			ddlsupport.load(in);
		} catch (FileNotFoundException e1) {
			qenv.log(3, "Cannot find "+filelocation);
		} catch (IOException e1) {
			qenv.log(3, "Exception loading "+filelocation);
		}
		sCisProcedurePath = ddlsupport.getProperty(p_CisProcedurePath, "").trim();
		sCisTargetViewPath = ddlsupport.getProperty(p_CisTargetViewPath, "").trim();
		// For example, dataSourceName "ds1" gives "/services/databases/ds1".
		sCisSourceTablePath = dbServiceRoot+"/"+qenv.getProperty("dataSourceName");
	}
	
	/*
	 * Parses the SQL passed into the Hook and determines if it needs to do anything.
	 */
	private String proccessSql(String source) throws CustomProcedureException, SQLException {
		String result = source;
		boolean isCreate = false;
		boolean isDelete = false;
		
		// check to see if this is a Create View/Table statement with a SELECT to build it from
		if (((source.toLowerCase().trim().startsWith("create table"))
				|| (source.toLowerCase().trim().startsWith("create view")))
				&& source.toUpperCase().indexOf("SELECT") != -1) {
			isCreate = true;
		}
		else if ((source.toLowerCase().trim().startsWith("drop table"))
				|| (source.toLowerCase().trim().startsWith("drop view"))) {
			isDelete = true;
		}
		
        String modifiedTableName = null;
        String sCatalog = null;
        String sSchema = null;
        
		// Circumvent default processing here
		if (isCreate || isDelete) {
			
			// Both are reloaded for every create or drop, so edits to the file apply to the next
			// statement.
			loadPropertiesFile();
			buildDatasourceMap();
			
			// no SQL is passed on, so the next hook gets a dummy query
			result=null;
			
			qenv.log(3, "Need to execute in Hook");
			
			// Tokenize the SQL to easy processing.
        	Pattern p = Pattern.compile("[;(,\\s]+");
        	String[] tokens = p.split(source.trim());
        	qenv.log(3, "Breaking query into tokens");
        	qenv.log(3, "\n==========================================");
        	for (int i=0; i<tokens.length; i++) {
        		qenv.log(3, "Token number " + i + " is " + tokens[i]);
        	}
        	qenv.log(3, "==========================================");
        	// The name of the table will always be the third token
        	modifiedTableName = tokens[2];
        	modifiedTableName = modifiedTableName.replace(';', ' ').trim();
        	qenv.log(2, "The name of the table is "+modifiedTableName);
        	
        	// determine if the table/view is in the database service root or placed within a folder (catalog/schema)
        	// look for a .
        	int dot = modifiedTableName.indexOf(".");
        	if (dot != -1) {
        		String[] tablePath = modifiedTableName.split("\\.");
        		if (tablePath.length == 2) {
        			// this would be catalog/table
        			sSchema = tablePath[0].trim();  // the schema is considered the catalog level in Composite parameter of the publish function
        			modifiedTableName = tablePath[1].trim();
        			qenv.log(2, "The path including the catalog/schema is "+sSchema+"/"+modifiedTableName);
        		}
        		else if (tablePath.length == 3) {
        			// this would be a catalog/schema/table
        			sCatalog = tablePath[0].trim();
        			sSchema = tablePath[1].trim();
        			modifiedTableName = tablePath[2].trim();
        			qenv.log(2, "The path including the catalog/schema is "+sCatalog+"/"+sSchema+"/"+modifiedTableName);
        		}
        	}
        	
        	if (isCreate) {
	        	// The SQL needs to be parsed to translate from source system to Composite objects
	        	// This could get tricky with other parts of the SQL, like derived tables and functions
	        	// get everything from the SELECT
	        	String sql = source.substring(source.toUpperCase().indexOf("SELECT")).trim();
	        	qenv.log(2, "original SQL = "+sql);
	        	tokens = p.split(sql);
	        	
	        	// Only tokens after the first FROM and before a WHERE are looked up. Keywords,
	        	// joins and aliases are left alone unless the map knows them.
	        	boolean bStart = false;
	        	// where the token before ends in sql; tokens come in order, so each is found there
	        	int iEnd = 0;
	        	// every token between FROM and WHERE is checked against the known Composite resources
	        	for (int x=0; x<tokens.length; x++) {
	        		int iAt = sql.indexOf(tokens[x], iEnd);
	        		iEnd = iAt + tokens[x].length();
	        		if (bStart) {
	        			if ((tokens[x].toUpperCase().equals("WHERE")))
	        				break;
	        			
	        			String sReplace = getCompositeTableName(tokens[x]);
	        			if (!sReplace.equals(tokens[x])) {
	        				// only the name where this token stands is replaced
	        				sql = sql.substring(0, iAt) + sReplace + sql.substring(iEnd);
	        				iEnd = iAt + sReplace.length();
	        			}
	        		}
	        		else {
	        			if (tokens[x].toUpperCase().equals("FROM")) {
	        				bStart = true;
	        			}
	        		}
	        	}
	        	qenv.log(2, "modified SQL = "+sql);
	        	addView(sCisTargetViewPath, sCatalog, sSchema, modifiedTableName, sql);
        	}
        	else if (isDelete) {
        		dropView(sCisTargetViewPath, sCatalog, sSchema, modifiedTableName);
        	}        	
		}
		return result;
	}
	
	/**
	 * Makes sure the catalog and schema containers exist, removes any link and table with this
	 * name, then creates the SQL table, sets its SQL and publishes a link in one transaction. The
	 * publish path is, for example, "/services/databases/ds1/c/s".
	 */
	public void addView(String dsPath, String sCatalog, String sSchema, String tableName, String sql)
	throws CustomProcedureException, SQLException {
		// the publishing path will be in the database service
		String sPublishPath = dbServiceRoot+"/"+qenv.getProperty("dataSourceName");
        
        if (sCatalog != null) {
			// The catalog is created before the schema so the schema container has a parent.
			checkFolder(sPublishPath, sCatalog, "CATALOG");
			sPublishPath += "/"+sCatalog;
		}
        
		if (sSchema != null) {
			checkFolder(sPublishPath, sSchema, "SCHEMA");
			sPublishPath += "/"+sSchema;
		}
		
		qenv.log(2, "calling addView()");

		// Each removal commits in its own transaction, so it stays in effect even if the creation
		// below fails.
		checkExists(sPublishPath, tableName, "LINK");
		checkExists(sCisTargetViewPath, tableName, "TABLE");
		
		qenv.log(2, "Adding table "+tableName+" to data source "+dsPath);
		
		try {
			// create a transaction for the various steps in this procedure
			ExecutionEnvironment tempEnv = qenv.createTransaction(25);
			// find the procedure from the properties file
			ProcedureReference proc = tempEnv.lookupProcedure(sCisProcedurePath+"/createResource");
			// invoke the procedure
			// datasource, table name, table or link, subtype
			proc.invoke(new Object[] {dsPath, tableName, "TABLE", "SQL_TABLE"});
			
			qenv.log(2, "view created");
			
			proc.close();
			
			proc = tempEnv.lookupProcedure(sCisProcedurePath+"/updateSqlTable");
			proc.invoke(new Object[] {dsPath+"/"+tableName, sql});
			
			qenv.log(2, "view updated");
			
			proc.close();
			
			proc = tempEnv.lookupProcedure(sCisProcedurePath+"/createLink");
			proc.invoke(new Object[] {sPublishPath, tableName, dsPath+"/"+tableName, "TABLE"});
			
			qenv.log(2, "view published");
			
			proc.close();
			
			// Reached only when all three procedures succeed. Errors are logged and rethrown, so
			// the caller of invoke sees the failure.
			tempEnv.commit();
			
			
		} catch (CustomProcedureException e) {
			e.printStackTrace();
			qenv.log(1, e.getMessage());
			throw e;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			qenv.log(1, sqle.getMessage());
			throw sqle;
		}
	}
	
	/**
	 * Removes the link and the table only. Catalog and schema containers stay even when empty.
	 */
	public void dropView(String dsPath, String sCatalog, String sSchema, String tableName)
	throws CustomProcedureException, SQLException {
		qenv.log(2, "calling dropView()");
		
		// the publishing path will be in the database service
		String sPublishPath = dbServiceRoot+"/"+qenv.getProperty("dataSourceName");
        
        if (sCatalog != null) {
			sPublishPath += "/"+sCatalog;
		}
        
		if (sSchema != null) {
			sPublishPath += "/"+sSchema;
		}
		checkExists(sPublishPath, tableName, "LINK");
		checkExists(sCisTargetViewPath, tableName, "TABLE");
	}
	
	/*
	 * Used to check if a certain object exists in Composite. If the object exists, it will be dropped. 
	 * 
	 * dsPath = path of the object including catalog and schema
	 * tableName = name of the object
	 * type = TABLE, CONTAINER or LINK
	 */
	public void checkExists(String dsPath, String tableName, String type)
	throws CustomProcedureException, SQLException {
		qenv.log(2, "calling checkExists()");
		
		try {
			ExecutionEnvironment tempEnv = qenv.createTransaction(25);
			ProcedureReference proc = tempEnv.lookupProcedure(sCisProcedurePath+"/resourceExists");
			proc.invoke(new Object[] {dsPath+"/"+tableName, type});
			String sCheck = String.valueOf(proc.getOutputValue(0));
			qenv.log(2, "table exists = "+sCheck);
			
			proc.close();
			
			if (sCheck.equals("1")) {
				proc = tempEnv.lookupProcedure(sCisProcedurePath+"/destroyResource");
				proc.invoke(new Object[] {dsPath, tableName, type});
				
				proc.close();
				qenv.log(2, "table "+dsPath+"/"+tableName+" removed");
			}
			
			tempEnv.commit();
		} catch (CustomProcedureException e) {
			e.printStackTrace();
			qenv.log(1, e.getMessage());
			throw e;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			qenv.log(1, sqle.getMessage());
			throw sqle;
		}
	}
	
	public void checkFolder(String dsPath, String folderName, String type)
	throws CustomProcedureException, SQLException {
		qenv.log(2, "calling checkFolder()");
		
		try {
			ExecutionEnvironment tempEnv = qenv.createTransaction(25);
			ProcedureReference proc = tempEnv.lookupProcedure(sCisProcedurePath+"/resourceExists");
			proc.invoke(new Object[] {dsPath+"/"+folderName, "CONTAINER"});
			String sCheck = String.valueOf(proc.getOutputValue(0));
			qenv.log(2, "folder exists = "+sCheck);
			
			proc.close();
			
			// Only an output of exactly "0" creates the folder, with a subtype such as
			// "CATALOG_CONTAINER".
			if (sCheck.equals("0")) {
				proc = tempEnv.lookupProcedure(sCisProcedurePath+"/createResource");
				proc.invoke(new Object[] {dsPath, folderName, "CONTAINER", type+"_CONTAINER"});
				
				qenv.log(2, "folder created");
				
				proc.close();
			}
			
			tempEnv.commit();
		} catch (CustomProcedureException e) {
			e.printStackTrace();
			qenv.log(1, e.getMessage());
			throw e;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			qenv.log(1, sqle.getMessage());
			throw sqle;
		}
	}
	
	/*
	 * Pass in the name of the source table or view. Will return the fully qualified Composite path of the
	 * table if it is found.
	 */
	public String getCompositeTableName(String table) {
		// The lookup ignores case, but the result keeps the token as written. If "ORDERS" maps to
		// "/services/databases/ds1/s", then "orders" gives "/services/databases/ds1/s/orders".
		String result = table;
		if (hmTableMap.containsKey(table.toUpperCase())) {
			result = hmTableMap.get(table.toUpperCase())+"/"+table;
			// "()" is added only for names that also have a LINK entry in the map.
			if (hsProcedures.contains(table.toUpperCase())) {
				result += "()";
			}
		}
		
		return result;
	}
	
	/**
	 * Collects LINK names under the source path. The prefix match also takes in data sources whose
	 * names start with the same text, for example ds10 for ds1. When a name appears in several
	 * folders, the last row read wins. Query errors are logged and leave the map partial.
	 */
	public void buildDatasourceMap() {
		// quotes in the path are doubled so they cannot end the SQL string literal
		String sSourcePathLiteral = sCisSourceTablePath.replace("'", "''");
		// build SQL to find resources on composite that match table names in the source system
		StringBuffer sbSQL = new StringBuffer();
		sbSQL.append("select RESOURCE_NAME, RESOURCE_TYPE, PARENT_PATH from /services/databases/system/ALL_RESOURCES where RESOURCE_TYPE = 'LINK' ");
		// qualify the SQL to only include tables from our source system
		sbSQL.append("AND PARENT_PATH LIKE '"+sSourcePathLiteral+"%'");
		
		qenv.log(2, "build resource map SQL = "+sbSQL.toString());
		
		ResultSet rs = null;
		try {
			
			rs = qenv.executeQuery(sbSQL.toString(), null);
			while(rs.next()) {
				hmTableMap.put(rs.getString("RESOURCE_NAME").toUpperCase(), rs.getString("PARENT_PATH"));
			}
			qenv.log(2, "table map is = "+hmTableMap.toString());
        }
        catch(Exception e){
        	qenv.log(1, e.getMessage()); 
        	e.printStackTrace();        	
        }
        
        if (rs != null) {
        	try {
         	   rs.close();
         	} catch (SQLException e) {
         		qenv.log(1, e.getMessage()); 
         		e.printStackTrace();        		
         	}
         	rs = null;
         }
       
        sbSQL = new StringBuffer();
		sbSQL.append("select PROCEDURE_NAME from /services/databases/system/ALL_PROCEDURES ");
		// qualify the SQL to only include tables from our source system
		sbSQL.append("WHERE PARENT_PATH LIKE '"+sSourcePathLiteral+"%'");
		
		qenv.log(2, "build procedure set SQL = "+sbSQL.toString());
		
		try {
			
			rs = qenv.executeQuery(sbSQL.toString(), null);
			while(rs.next()) {
				hsProcedures.add(rs.getString("PROCEDURE_NAME").toUpperCase());
			}
			qenv.log(2, "procedure set is = "+hsProcedures.toString());
        }
        catch(Exception e){
        	qenv.log(1, e.getMessage()); 
        	e.printStackTrace();        	
        }
        
        if (rs != null) {
        	try {
         	   rs.close();
         	} catch (SQLException e) {
         		qenv.log(1, e.getMessage()); 
         		e.printStackTrace();        		
         	}
         	rs = null;
         }
        

	}
	
	/*
	 * Return number of affected rows for delete, insert, or update.  
	 */
	public int getNumAffectedRows() throws CustomProcedureException,
			SQLException {
		// nextHook is null only until the first invoke.
		if( nextHook == null ) {
			// no next hook was invoked. Return 0.
			return 0;
		}
		
		return nextHook.getNumAffectedRows();
	
	}

	/*
	 * Return output values.  
	 * Return null if no output values.
	 */
	public Object[] getOutputValues() throws CustomProcedureException,
			SQLException {
		
		if( nextHook == null ) {
			qenv.log(3, "**** CreateViewHook.getOutputValues() - nextHook is null, so can't call nextHook.getOutputValues()");
			return null;
		}

		return nextHook.getOutputValues();
		
	}
	
	/*
	 * Close and clean up all open resources.
	 */	
	public void close() throws CustomProcedureException, SQLException {
		try {
			// do our clean up
			if( nextHook != null ) {
				// close out open resources in nextHook
				nextHook.close();
			}
		}
		catch( Exception x ) {
			// Errors from the next hook's close are logged and not rethrown.
			qenv.log( 3, x.getMessage() );
		}
	}

	/* 
	 * Set to false if this hook does not support commit/rollback
	 */
	public boolean canCommit() {
		return false;
	}

	/*
	 * Commit state of this hook (not supported in this example)
	 */
	public void commit() throws SQLException {
	}

	/*
	 * Rollback state to last commit 
	 */
	public void rollback() throws SQLException {
	}

	/*
	 * Set to false if this hook does not need compensation
	 */
	public boolean canCompensate() {
		return false;
	}

	/*
	 * Execute compensation, i.e. manually undo what we've done.
	 */
	public void compensate(ExecutionEnvironment qenv) throws SQLException {
		// nothing to do
	}
}
