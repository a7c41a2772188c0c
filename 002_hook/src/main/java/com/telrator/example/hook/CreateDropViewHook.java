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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A hook example that processes create and drop view requests and translates the views to
 * SQL tables in a target folder that are published as links under the data source. A hook
 * places custom query processing logic into the TQE.
 * 
 * Requirements:
 * - The procedure path configured in conf/createview.properties
 * (ddlsupport.ds.composite.mstr.procedure.path) must contain the procedures
 * createLink, createResource, destroyResource, resourceExists, and updateSqlTable.
 * - The target folder configured in conf/createview.properties
 * (ddlsupport.ds.composite.targetfolder.path) holds the SQL tables created for the views.
 * The view name may be a simple name or qualified as schema.view_name or
 * catalog.schema.view_name. If qualified, catalog and schema are created as folders under the
 * data source (if missing) and the view is published there as catalog/schema/view_name.
 */
public class CreateDropViewHook
implements CustomProcedure
{
	private ExecutionEnvironment qenv;
	private ProcedureReference nextHook;
	
	// Property file parameter names 
	private static Properties ddlsupport = new Properties();
    private static final String dbServiceRoot = "/services/databases";
	private static final String p_CisProcedurePath = "ddlsupport.ds.composite.mstr.procedure.path";
	private static final String p_CisTargetViewPath = "ddlsupport.ds.composite.targetfolder.path";
	
    // variables used in processing
    private String sCisProcedurePath;
    private String sCisTargetViewPath;
    private String sCisSourceTablePath;
    private HashMap<String,String> hmTableMap;
    private HashSet<String> hsProcedures;

    /** Hook initialization. */
	public void initialize(ExecutionEnvironment qenv)
	throws SQLException
	{
		this.qenv = qenv;
        qenv.log(2,"dataSourceName = " + qenv.getProperty("dataSourceName"));
        this.hmTableMap = new HashMap<String,String>();
        this.hsProcedures = new HashSet<String>();
	}
	
	public ParameterInfo[] getParameterInfo()
	{
		// Order matches the indexes read in invoke: 0 is type, 1 is text, 2 is params.
		ParameterInfo[] params = new ParameterInfo[4];
		params[0] = new ParameterInfo("type", java.sql.Types.INTEGER, 1);
		params[1] = new ParameterInfo("text", java.sql.Types.VARCHAR, 1);
		params[2] = new ParameterInfo("params", java.sql.Types.OTHER, 1);
		params[3] = new ParameterInfo("cursor", 5520, 4);
		return params;
	}

    public void invoke(Object[] inputValues)
	throws CustomProcedureException, SQLException
	{
        // get the input parameters: type, text, params
    	int type   = (Integer)inputValues[0];
    	String sql = (String)inputValues[1];
    	
    	// If the sql is the type of query that can be handled by the procedures called by the
    	// hook then call the proccessSql method, which will process a subset of queries in the
    	// hook and will return a null. By packaging this type of processing inside its own method
    	// we keep this hook code clean and easy to understand
    	if ( type==1 ) {
    		// A return of null means the statement was a create or drop view already carried out
    		// here.
    		sql = proccessSql( sql );
    	}
    	
        // delegate to the next hook in the chain.
        nextHook = qenv.lookupNextHook();
    	
        // if the select returned null due to the hook already executed the procedure then the
        // query object updated with the select statement select NULL so that the query will return
        // an empty result set
        if ( sql == null ) {
        	// Comparing with null never yields true in SQL, so this query returns no rows. The
        	// next hook still runs, and the client gets an empty result instead of the DDL text.
        	inputValues[1] = "select null from /services/databases/system/ALL_CATALOGS where null=1";
        } else {
        	inputValues[1] = sql;
        }
        
        nextHook.invoke( inputValues );
	}
	
	/**
	 * Load the properties files containing the resource information
	 * @throws CustomProcedureException
	 */
    private void loadPropertiesFile() throws CustomProcedureException 
    {
    	// load the variables based on the environment
        String filelocation = System.getenv("CIS_INSTALL_DIR") + "/conf/createview.properties";
        // A missing or unreadable file is only logged. Keys it lacks then read as empty strings,
        // and procedure lookups use paths like "/createResource".
        try (FileInputStream in = new FileInputStream(filelocation)) {
			ddlsupport.load(in);
		} catch (FileNotFoundException e) {
			qenv.log(3,"Cannot find " + filelocation);
		} catch (IOException e) {
			qenv.log(3,"Exception loading " + filelocation);
		}
        this.sCisProcedurePath = ddlsupport.getProperty(p_CisProcedurePath, "").trim();
        this.sCisTargetViewPath = ddlsupport.getProperty(p_CisTargetViewPath, "").trim();
        // Links are looked up under this path, built from the data source that runs the hook.
        this.sCisSourceTablePath = dbServiceRoot + "/" + qenv.getProperty("dataSourceName");
    }
    
    /**
     * Based on the sql statement, if this query should be handled by the procedures called by
     * the hook then call the various methods to build up the file structure.
     * fully qualified names: catalog/schema/table
     * whenever we create new folders, use CATALOG_CONTAINER or SCHEMA_CONTAINER
     * @param source the sql statement
     * @return null if the statement was handled by the hook, otherwise the original statement
     * @throws CustomProcedureException
     */
    private String proccessSql( String source ) throws CustomProcedureException, SQLException
    {
    	// initialize variables
    	String result = source;
    	boolean isCreate = false;
    	boolean isDelete = false;
    	
    	// determine if this query should be handled by the procedures called by the hook
    	if( source.toLowerCase().trim().startsWith("create view") ) {
    		isCreate = true;
    	} else if( source.toLowerCase().trim().startsWith("drop view") ) {
    		isDelete = true;
    	}
    	
    	// initialize variables
    	String modifiedViewName = null;
    	String sCatalog = null;
    	String sSchema = null;

    	// if the query can be handled by the hook then the sql statement should not be passed to 
    	// the underlying data source, the query object should be updated to return select
    	// null from system tables so a empty result is returned.
    	if( isCreate || isDelete ) 
    	{
    		// load the properties used to run the procedures
    		loadPropertiesFile();
    		
    		// map the table and procedure names of the data source to their paths
    		buildDatasourceMap();

    		// From here on the statement is never sent as written, even if a later step fails.
    		result = null;
    		qenv.log(3,"Need to execute in Hook");

    		// break the command into tokens and identify the name of the view
    		Pattern p = Pattern.compile("[;(,\\s]+");
            String[] tokens = p.split(source.trim());
            qenv.log(3,"Breaking query into tokens");
            qenv.log(3,"\n==========================================");
            for(int i=0;i<tokens.length;i++){
                qenv.log(3,"Token number "+i+" is "+tokens[i]);
            }
            qenv.log(3,"==========================================");


            // get the view name
            modifiedViewName = tokens[2];
            modifiedViewName = modifiedViewName.replace(';',' ');
            modifiedViewName = modifiedViewName.trim();            

            qenv.log(2,"The name of the view is "+modifiedViewName);
            
            // the view may contain a . in it, that is, it could be qualified with the source
            // structure of the view
            int dot = modifiedViewName.indexOf(".");
            // One dot gives schema.view and two dots give catalog.schema.view. Any other count
            // leaves sCatalog and sSchema null and keeps the whole dotted text as the name.
            if ( dot!=-1 ) {
                String[] viewPath = modifiedViewName.split("\\.");
                if ( viewPath.length==2 ) {
                	sSchema = viewPath[0].trim();
                	modifiedViewName = viewPath[1].trim();
                    qenv.log(2,"The path including the catalog/schema is "+sSchema+"/"+modifiedViewName);
                } else if ( viewPath.length==3 ) {
                	sCatalog = viewPath[0].trim();
                	sSchema = viewPath[1].trim();
                	modifiedViewName = viewPath[2].trim();
                    qenv.log(2,"The path including the catalog/schema is "+sCatalog+"/"+sSchema+"/"+modifiedViewName);
                }
            }
          
            if( isCreate ) {
            	// get a subset of the original statement with the select statement is it may contain
            	// table names that will have to be changed
	    		String sql = source.substring(source.toUpperCase().indexOf("SELECT")).trim();
	    		qenv.log(2,"original SQL = " + sql);
	    		
	           	// break down the query into tokens so we can identify table names. Replace these
	        	// tokens in the select statement.
	            tokens = p.split(sql);
	            
	           	// the query begins after the FROM keyword
	            boolean bStart = false;
	            // where the token before ends in sql; tokens come in order, so each is found there
	            int iEnd = 0;
	            // Only tokens between FROM and the first WHERE are looked up. Tokens with no map
	            // entry, such as JOIN or aliases, come back unchanged and are skipped.
	            for(int x=0;x<tokens.length;x++){
	            	int iAt = sql.indexOf(tokens[x], iEnd);
	            	iEnd = iAt + tokens[x].length();
	            	if ( bStart ) {
	            		
	            		// stop processing when we find the WHERE clause
	            		if ( tokens[x].toUpperCase().equals("WHERE") ) {
	            			break;
		            	}
	            		
	            		// get the string to replace the code with
	            		String sReplace = getCompositeTableName( tokens[x] );
	            		
	            		// replace the code in the sql string
	            		if ( !sReplace.equals(tokens[x]) ) {
	            			// only the name where this token stands is replaced
	            			sql = sql.substring(0, iAt) + sReplace + sql.substring(iEnd);
	            			iEnd = iAt + sReplace.length();
	            		}
	            	} else if ( tokens[x].toUpperCase().equals("FROM") ) {
	            		// mark that we can start processing after this point
	            		bStart = true;
	            	}
	            }
	    		qenv.log(2,"modified SQL = " + sql);
                
                // create and publish the view
	    		addView( sCatalog, sSchema, modifiedViewName, sql );
             
            } else if ( isDelete ) {
            	dropView( sCatalog, sSchema, modifiedViewName );
            }
    	}
    	
    	return result;
    }

    /**
     * create a view, the addView method calls procedures that will do the work to create a view
     * based on the view name and the select statement that should be defined for the view
     * @param sCatalog
     * @param sSchema
     * @param viewName
     * @param sql
     */
    public void addView( String sCatalog, String sSchema, String viewName, String sql )
    throws CustomProcedureException, SQLException
    {
        // determine the structure where we need to publish the view, this structure
    	// is the source structure with any modifications that needed to be made to it.
    	String sPublishPath = dbServiceRoot + "/" + qenv.getProperty("dataSourceName");
    	// The catalog folder must exist before the schema folder, because the schema is created
    	// inside the path extended here.
    	if( sCatalog != null ) {
    		// "CATALOG" becomes the container subtype "CATALOG_CONTAINER" in checkFolder.
    		checkFolder( sPublishPath, sCatalog, "CATALOG" );
    		sPublishPath += "/" + sCatalog;
    	}
    	if( sSchema != null ) {
    		checkFolder( sPublishPath, sSchema, "SCHEMA" );
    		sPublishPath += "/" + sSchema;
    	}
    	
        qenv.log(2,"calling addView()");

        // drop the published link to the view if it exists
        this.checkExists(sPublishPath, viewName, "LINK");
		
		// drop the SQL table for the view from the target folder if it exists
        this.checkExists(sCisTargetViewPath, viewName, "TABLE");
        
        qenv.log(2,"Adding view "+viewName);
        try
		{
			ExecutionEnvironment tempEnv = qenv.createTransaction(25);
      		ProcedureReference proc;
      		
      		// create the SQL table
      		proc = tempEnv.lookupProcedure(this.sCisProcedurePath + "/" + "createResource");
      		proc.invoke( new Object[] { this.sCisTargetViewPath, viewName, "TABLE", "SQL_TABLE" } );

      		qenv.log(2,"view created");
      		
      		// don't forget to close the procedure
      		proc.close();
      		
      		// update the SQL table with the view statement
      		proc = tempEnv.lookupProcedure(this.sCisProcedurePath + "/" + "updateSqlTable");
	   		// The SQL table is addressed by its full path, while createResource took the folder
	   		// and name separately.
	   		proc.invoke( new Object[] { this.sCisTargetViewPath+"/"+viewName,sql } );
         		
	   		qenv.log(2,"view updated");
	   		
  			// don't forget to close the procedure
      		proc.close();
	   		
       		// create a link to the view at the target location
	   		proc = tempEnv.lookupProcedure(this.sCisProcedurePath + "/" + "createLink");
      		// The link goes under the data source path and points at the SQL table in the target
      		// folder.
      		proc.invoke( new Object[] { sPublishPath, viewName, this.sCisTargetViewPath+"/"+viewName, "TABLE" } );

      		qenv.log(2,"view published");
      		
      		// don't forget to close the procedure
      		proc.close();
      		
      		// Commit is reached only when all three procedures succeed. Each earlier checkExists
      		// and checkFolder call committed in its own transaction, so a failure here leaves
      		// those removals and folders in place.
      		tempEnv.commit();
		}
    	catch (CustomProcedureException e)
		{
			e.printStackTrace();
            qenv.log(1,e.getMessage());
            throw e;
		}
    	catch (SQLException sqle)
		{
			sqle.printStackTrace();
            qenv.log(1,sqle.getMessage());
            throw sqle;
		}
    }
    
    /**
     * drop a view, the dropView method calls procedures that will do the work to drop a view
     * based on the view name 
     * @param sCatalog
     * @param sSchema
     * @param viewName
     */
    public void dropView( String sCatalog, String sSchema, String viewName )
    throws CustomProcedureException, SQLException
    {
     	qenv.log(2,"calling dropView()");
     	
     	// determine the path where the view should be
     	String sPublishPath = dbServiceRoot + "/" + qenv.getProperty("dataSourceName");
    	// Dropping only builds the path and never creates or removes catalog or schema folders.
    	if( sCatalog != null ) {
    		sPublishPath += "/" + sCatalog;
    	}
    	if( sSchema != null ) {
    		sPublishPath += "/" + sSchema;
    	}
    		
		// drop the published link to the view if it exists
     	this.checkExists( sPublishPath, viewName, "LINK" );
		
		// drop the SQL table for the view from the target folder if it exists
        this.checkExists( sCisTargetViewPath, viewName, "TABLE" );
    }

    /**
     * check if the resource exists and remove it if it does
     * @param dsPath
     * @param viewName
     * @param type
     */
    public void checkExists(String dsPath, String viewName, String type)
    throws CustomProcedureException, SQLException
    {
        qenv.log(2,"calling checkExists()");
        try{
        	ExecutionEnvironment tempEnv = qenv.createTransaction(25);
        	ProcedureReference proc;
        	proc = tempEnv.lookupProcedure(this.sCisProcedurePath + "/" + "resourceExists");
           	proc.invoke( new Object[] { dsPath + "/" + viewName, type } );      	
           	// valueOf turns a null output into "null". That value is neither "1" nor "0", so
           	// nothing is destroyed here or created in checkFolder.
           	String sCheck = String.valueOf(proc.getOutputValue(0));
        	qenv.log(2,"table exists = " + sCheck);
        	// don't forget to close the procedure
        	proc.close();

        	// remove the resource if it exists
        	if (sCheck.equals("1")) {
        		proc = tempEnv.lookupProcedure(this.sCisProcedurePath + "/" + "destroyResource");
        		proc.invoke( new Object[] { dsPath, viewName, type } );
        		proc.close();
            	qenv.log(2,"table " + dsPath + "/" + viewName + " removed");
        	}
        	tempEnv.commit();
        }
     	catch (CustomProcedureException e)
		{
			e.printStackTrace();
            qenv.log(1,e.getMessage());
            throw e;
		}
    	catch (SQLException sqle)
		{
			sqle.printStackTrace();
            qenv.log(1,sqle.getMessage());
            throw sqle;
		}
    }
    
    /**
     * create a logical folder at the specified datasource path (if it does not already exists)
     * @param dsPath
     * @param folderName
     * @param type
     */
    public void checkFolder( String dsPath, String folderName, String type )
    throws CustomProcedureException, SQLException
    {
    	qenv.log(2,"calling checkFolder()");
        try{
        	ExecutionEnvironment tempEnv = qenv.createTransaction(25);
        	ProcedureReference proc;
        	proc = tempEnv.lookupProcedure(this.sCisProcedurePath + "/" + "resourceExists");
           	proc.invoke( new Object[] { dsPath + "/" + folderName, "CONTAINER" } );     
           	String sCheck = String.valueOf(proc.getOutputValue(0));
        	qenv.log(2,"folder exists = " + sCheck);
        	// don't forget to close the procedure
        	proc.close();
        	
        	// create the folder if it does not exist
        	if (sCheck.equals("0")) {
        		proc = tempEnv.lookupProcedure(this.sCisProcedurePath + "/" + "createResource");
        		// The type gives the container subtype, for example "SCHEMA" becomes
        		// "SCHEMA_CONTAINER".
        		proc.invoke( new Object[] { dsPath, folderName, "CONTAINER", type+"_CONTAINER" } );
        		qenv.log(2,"folder created");
        		proc.close();
        	}
        	tempEnv.commit();
        }
     	catch (CustomProcedureException e)
		{
			e.printStackTrace();
            qenv.log(1,e.getMessage());
            throw e;
		}
    	catch (SQLException sqle)
		{
			sqle.printStackTrace();
            qenv.log(1,sqle.getMessage());
            throw sqle;
		}
    }
    
    /**
     * return the resource path based on the set of logical tables present in the project being
     * executed
     * @param table
     * @return
     */
    public String getCompositeTableName( String table )
    {
    	String result = table;
    	
    	// get the source name for the table passed in
    	if( this.hmTableMap.containsKey(table.toUpperCase()) ) {
    		// Keys are upper-case, so the lookup ignores case but keeps the caller's spelling.
    		// With ORDERS mapped to "/services/databases/ds/sales", "orders" becomes
    		// "/services/databases/ds/sales/orders".
    		result = this.hmTableMap.get(table.toUpperCase()) + "/" + table;
    		
    		if ( this.hsProcedures.contains(table.toUpperCase()) ) {
    			// A procedure name gets an empty argument list so it can stand in FROM like a
    			// table.
    			result += "()";
    		}
    	}
    	
    	return result;
    }
    
    /**
     * determine the names of the resources that should be used by the procedures called by the
     * hook. We build a map between the name of each link under the data source and its parent
     * path, and a set of the names that are procedures. These are used to replace table names
     * in the view sql with their full paths.
     */
    public void buildDatasourceMap()
    {
    	// build the query used to determine the tables
    	StringBuffer sbSQL = new StringBuffer();
    	sbSQL.append("select RESOURCE_NAME, RESOURCE_TYPE, PARENT_PATH from /services/databases/system/ALL_RESOURCES ");
    	sbSQL.append("where RESOURCE_TYPE = 'LINK' ");
    	// The prefix match also picks up links in every folder nested under the data source.
    	sbSQL.append("AND PARENT_PATH LIKE '"+this.sCisSourceTablePath+"%'");
		qenv.log(2,"build resource map SQL = " + sbSQL.toString());
		
		// determine the map with the tablename and the path
		ResultSet rs = null;
        try
		{
			rs = qenv.executeQuery(sbSQL.toString(), null);
			while (rs.next())
			{
				// Names are keyed without their folder, so a name found under several parents
				// keeps only the PARENT_PATH of the last row read.
				this.hmTableMap.put(rs.getString("RESOURCE_NAME").toUpperCase(), rs.getString("PARENT_PATH"));
			}
			qenv.log(2,"table map is = " + this.hmTableMap.toString());
		}
		catch (Exception e)
		{
			qenv.log(1,e.getMessage());
			e.printStackTrace();
		}
        // The result set is closed even when the query or the loop failed, and close errors are
        // only logged.
        if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				qenv.log(1,e.getMessage());
				e.printStackTrace();
			}
        	rs = null;
        }
        
    	// build the query used to determine whether the table is really a procedure
    	sbSQL = new StringBuffer();
    	sbSQL.append("select PROCEDURE_NAME from /services/databases/system/ALL_PROCEDURES ");
    	sbSQL.append("WHERE PARENT_PATH LIKE '"+this.sCisSourceTablePath+"%'");
		qenv.log(2,"build procedure set SQL = " + sbSQL.toString());
		
		// determine the resources that are procedures
        try
		{
			rs = qenv.executeQuery(sbSQL.toString(), null);
			while (rs.next())
			{
				// Upper-cased to match the keys of hmTableMap in getCompositeTableName.
				this.hsProcedures.add(rs.getString("PROCEDURE_NAME").toUpperCase());
			}
			qenv.log(2,"procedure set is = " + this.hsProcedures.toString());
		}
		catch (Exception e)
		{
			qenv.log(1,e.getMessage());
			e.printStackTrace();
		}
        if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				qenv.log(1,e.getMessage());
				e.printStackTrace();
			}
        	rs = null;
        }
    }

    /**
     * Get the number of rows affected, as reported by the next hook.
	 *
	 * @return
	 * The number of rows affected, or 0 if there is no next hook.
     */
    public int getNumAffectedRows()
    throws CustomProcedureException, SQLException {
    	// Before the first invoke there is no next hook, so zero rows are reported.
    	if ( nextHook == null ) {
    		return 0;
    	} else {
    		return nextHook.getNumAffectedRows();
    	}
    }

    /**
     * Get the output parameter values from the next hook.
	 *
	 * @return
	 * An array of output parameter values, or null if there is no next hook.
     */
    public Object[] getOutputValues()
    throws CustomProcedureException, SQLException {
    	if ( nextHook == null ) {
    		qenv.log(3, "**** CreateDropViewHook.getOutputValues() - nextHook is null, so can't call nextHook.getOutputValues()");
    		return null;
    	} else {
    		// have a chain of other hooks
    		return nextHook.getOutputValues();
    	}
    }

    /**
     * Close the next hook in the chain.
     */
    public void close()
    throws CustomProcedureException, SQLException {
    	// Failures while closing the chain are logged and not rethrown.
    	try {
    		if ( nextHook != null ) {
    			nextHook.close();
    		}
    	} catch (Exception ex) {
			qenv.log(3, ex.getMessage() );
    	}
    }

    public String getName()
	{
		return "CreateDropView";
	}
	
	public String getDescription()
	{
		return "Executes Create/Drop View statements.";
	}

	/**
	 * The hook commits its own transactions, so it takes no part in the caller's commit or
	 * rollback.
	 */
	public boolean canCommit()
	{
		return false;
	}
	
	public void commit()
	throws SQLException
	{
	}

	public void rollback()
	throws SQLException
	{
	}
	
	public boolean canCompensate()
	{
		return false;
	}

	public void compensate(ExecutionEnvironment env)
	throws SQLException
	{
	}
}
