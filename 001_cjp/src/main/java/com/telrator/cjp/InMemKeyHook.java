package com.telrator.cjp;

import com.telrator.extension.CustomProcedure;
import com.telrator.extension.CustomProcedureException;
import com.telrator.extension.ExecutionEnvironment;
import com.telrator.extension.ParameterInfo;
import com.telrator.extension.ProcedureReference;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.statement.select.PlainSelect;

/**
 * This class is used with the InMemKeyTable class.  It supports lookups with IN conditions (i.e., select * from table where key in (a,b,c)).
 * For a select against one of the configured tables the key values of an equals or IN condition in the where clause
 * are added to InMemKeyTable, and they are removed again once the output values have been fetched.
 * <p>
 * 
 * The following tags are read from the $CIS_INSTALL_DIR/conf/inmemkeytables.properties file:
 * <pre>	 
 * inmemkeytable.request.tablename.list
 * tables that should use inmemkeytable lookups
 * 
 * inmemkeytable.request.dataservice.database.list
 * </pre>
 */
public class InMemKeyHook implements CustomProcedure {

	/**
	 * Set by initialize; used for logging and for looking up the next hook in the chain.
	 */
	private ExecutionEnvironment qenv;
	private ProcedureReference nextHook;
	/**
	 * Keys this instance put into the shared InMemKeyTable set, so getOutputValues, or close when
	 * the output was never fetched, can take back only the values this request added.
	 */
	private ArrayList<String> alArgs;

	private static final String p_CisTables = "inmemkeytable.request.tablename.list";
	private static final String p_CisDatabases = "inmemkeytable.request.dataservice.database.list";
	/**
	 * Static, so it is shared by every hook instance and reloaded on each inspected select;
	 * Properties.load adds to or overwrites entries and does not clear old ones.
	 */
	private static Properties inmemkey_props = new Properties();
	private String s_CisTables;
	private String s_CisDatabases;


	/**
	 * This method initializes hook class.
	 * 
	 */
	public void initialize(ExecutionEnvironment qenv) 
	throws SQLException {
		this.qenv   = qenv;
		// keys added to the in-memory table by this request
		this.alArgs = new ArrayList<String>();
	}

	/**
	 * Re-reads the file on every inspected select. If the file is missing or unreadable, the
	 * failure is logged and the values already held are used; an absent property becomes the empty
	 * string.
	 */
	private void loadPropertiesFile() 
	throws CustomProcedureException {
		String filelocation = System.getenv("CIS_INSTALL_DIR") + "/conf/inmemkeytables.properties";
		try (InputStream in = new FileInputStream(filelocation)) {
			inmemkey_props.load(in);
		} catch (FileNotFoundException e) {
			System.out.println(filelocation);
			qenv.log(3,"Cannot find " + filelocation);
		} catch (IOException e) {
			qenv.log(3,"Exception loading " + filelocation);
		}
		s_CisTables = inmemkey_props.getProperty(p_CisTables, "").trim();
		s_CisDatabases = inmemkey_props.getProperty(p_CisDatabases, "").trim();
	}

	public ParameterInfo[] getParameterInfo() {
		return new ParameterInfo[] {
				new ParameterInfo("type", Types.INTEGER, 1),
				new ParameterInfo("text", Types.VARCHAR, 1),
				new ParameterInfo("params", Types.OTHER, 1),
				new ParameterInfo("cursor", 5520, 4)
		};
	}

	public void invoke(Object[] inputValues)
	throws CustomProcedureException, SQLException {

		int type = (Integer) inputValues[0];
		String sql = (String) inputValues[1];

		// only select requests (type 1) are inspected for keys
		if(type == 1){
			processSql(sql);
		}
		// call the next procedure in the hook chain
		nextHook = qenv.lookupNextHook();
		nextHook.invoke(inputValues);
	}

	/**
	 * Strips one enclosing pair of single quotes, e.g. 'abc' becomes abc; inner quotes are left as
	 * they are.
	 */
	private String unQuote(String s){
		if(s.startsWith("'") && s.endsWith("'")){
			s = s.substring(1,s.length()-1);
		}
		return s;
	}

	/**
	 * Only a WHERE clause that is a single equals or a single IN adds keys; AND, OR and other
	 * shapes add nothing. A parse failure is printed and the request goes on unchanged.
	 */
	private void processSql(String source) throws CustomProcedureException{
		//parse the select statement for a where clause
		CCJSqlParser parser = new CCJSqlParser(new ByteArrayInputStream(source.getBytes()));
		try {
			PlainSelect stmt = parser.PlainSelect();
			// Read only after a successful parse, so statements that are not plain selects never
			// touch the file.
			loadPropertiesFile();

			String table = stmt.getFromItem().toString();
			if(table != null){
				qenv.log(3,"**** InMemKeyHook.processSql : table - " + table);
				System.out.println("**** InMemKeyHook.processSql : table - " + table);
				//if it's a table we care about continue
				if(s_CisTables.indexOf( table ) > -1){
					//if we have Key = KeyValue in our where clause parse out the key value
					Expression e = stmt.getWhere();
					if(e != null){

						String condition_type =  e.getClass().getSimpleName();

						// Compared by simple class name, so only these exact expression classes
						// are handled.
						if(condition_type.equals("EqualsTo")){
							EqualsTo etotest = (EqualsTo)e;
							// Only the right-hand side is taken; the column on the left is not
							// checked.
							String key = unQuote(etotest.getRightExpression().toString());
							InMemKeyTable.addKey(key);
							alArgs.add(key);
							qenv.log(3,"**** InMemKeyHook.processSql : adding value - " + key);
							System.out.println("**** InMemKeyHook.processSql : adding value - " + key);
						}else if(condition_type.equals("InExpression")){
							//if where is a in condition
							//get the list of in column values
							InExpression e2 = (InExpression)e;
							// a subquery gives no list of key values
							if(!(e2.getItemsList() instanceof ExpressionList)){
								return;
							}
							ExpressionList el = (ExpressionList)e2.getItemsList();
							List<Expression> keys = el.getExpressions();
							//for each key value add it to the shared key list
							for(int x = 0; x < keys.size(); x++){
								String key = unQuote(keys.get(x).toString());
								InMemKeyTable.addKey(key);
								alArgs.add(key);
								qenv.log(3,"**** InMemKeyHook.processSql : adding value - " + key);
								System.out.println("**** InMemKeyHook.processSql : adding value - " + key);
							}
							return;
						}
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} 
	}

	public int getNumAffectedRows() 
	throws CustomProcedureException, SQLException {		
		if (nextHook == null)
			return 0;
		return nextHook.getNumAffectedRows();
	}

	/**
	 * Keys are removed only after the next hook's output is fetched, so the lookup still sees
	 * them. Removal happens even when nextHook is null.
	 */
	public Object[] getOutputValues() 
	throws CustomProcedureException, SQLException {	
		Object[] result = null;
		if (nextHook == null) {
			qenv.log(3, "**** InMemKeyHook.getOutputValues() - nextHook is null, so can't call nextHook.getOutputValues()");
		} else {
			result = nextHook.getOutputValues();
		}
		if ( alArgs.size() > 0 ) {
			InMemKeyTable.removeAllKeys(alArgs);
			alArgs.clear();
		}
		return result;
	}

	/**
	 * Takes back the keys that getOutputValues did not, as when the next hook failed. Errors from
	 * the next hook are logged and not rethrown.
	 */
	public void close() 
	throws CustomProcedureException, SQLException {
		if ( alArgs.size() > 0 ) {
			InMemKeyTable.removeAllKeys(alArgs);
			alArgs.clear();
		}
		try{
			if (nextHook != null)
				nextHook.close();
		}catch(Exception e){
			qenv.log(3, e.getMessage());
		}
	}

	public String getName() {
		return "InMemKeyHook";
	}

	public String getDescription() {
		return "Executes Create/Drop View statements.";
	}

	public boolean canCommit() {
		return false;
	}

	public void commit() 
	throws SQLException {
	}

	public void rollback() 
	throws SQLException {
	}

	public boolean canCompensate() {
		return false;
	}

	public void compensate(ExecutionEnvironment qenv) 
	throws SQLException {
	}

}
