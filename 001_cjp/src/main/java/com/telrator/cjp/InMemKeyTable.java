package com.telrator.cjp;

import com.telrator.extension.CustomCursor;
import com.telrator.extension.CustomProcedure;
import com.telrator.extension.CustomProcedureException;
import com.telrator.extension.ExecutionEnvironment;
import com.telrator.extension.ParameterInfo;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class maintains a shared HashSet of key values. 
 * This class supports using two input parameters, one that can be used
 * to add values and one that can be used to remove values.
 * The output cursor returns the current values.
 * 
 */
public class InMemKeyTable implements CustomProcedure, Serializable {

    private transient ExecutionEnvironment qenv;
    private transient CustomCursor outputCursor;
    private boolean invoked;
    /**
     * Shared by all instances and by InMemKeyHook. Writers and the cursor's snapshot synchronize
     * on the set itself.
     */
    public static HashSet<String> hsKeys = new HashSet<String>();
    /**
     * How many adds not yet taken back hold each key in hsKeys.
     */
    private static HashMap<String,Integer> hmKeyCounts = new HashMap<String,Integer>();
    
	public static void addKey(String key){
		synchronized(hsKeys){
			hsKeys.add(key);
			Integer count = hmKeyCounts.get(key);
			hmKeyCounts.put(key, count == null ? 1 : count + 1);
		}
	}
    
	public static void removeKey(String key){
		synchronized(hsKeys){
			hsKeys.remove(key);
			hmKeyCounts.remove(key);
		}
	}
	
	/**
	 * Takes back one add of each listed value, so a value stays while another add still holds it.
	 */
	public static void removeAllKeys(ArrayList<String> alKeys){
		synchronized(hsKeys){
			for(String key : alKeys){
				Integer count = hmKeyCounts.get(key);
				if(count == null || count <= 1){
					hsKeys.remove(key);
					hmKeyCounts.remove(key);
				}else{
					hmKeyCounts.put(key, count - 1);
				}
			}
		}
	}    
	
    public void initialize(ExecutionEnvironment qenv) 
    throws SQLException {
        this.qenv = qenv;
    }

    /**
     * Two VARCHAR inputs, one to add and one to remove, and a result cursor with a single VARCHAR
     * column, key_val.
     */
    public ParameterInfo[] getParameterInfo() {
        return new ParameterInfo[] {
        		new ParameterInfo("add_val", Types.VARCHAR, 1),
        		new ParameterInfo("remove_val", Types.VARCHAR, 1),
                new ParameterInfo("result", 5521, 4, 
                        new ParameterInfo[] {
                            new ParameterInfo("key_val", Types.VARCHAR, 0)
                }),
        };
    }

    /**
     * The add runs before the remove, so passing the same value in both leaves it absent. A null
     * input is skipped.
     */
    public void invoke(Object[] inputValues)
    throws CustomProcedureException, SQLException {
        invoked = true;
        
        if(inputValues[0] != null){
	        addKey((String)inputValues[0]);
        }
        
        if(inputValues[1] != null){
	        removeKey((String)inputValues[1]);
        }

    }

    public int getNumAffectedRows() {
        return 0;
    }

    public Object[] getOutputValues() {
        outputCursor = createCustomCursor();
        return new Object[] { outputCursor };
    }
    
    /**
     * The cursor works on a snapshot taken when it is created; later adds and removes are not seen
     * by it.
     */
    private static CustomCursor createCustomCursor() {
        return new CustomCursor() {

        	private int counter = 0;
        	Object [] aKeys;
        	{
        		synchronized(hsKeys){
        			aKeys = hsKeys.toArray();
        		}
        	}
        	
            public ParameterInfo[]getColumnInfo() { return null; }

            // Returns null once past the last key, which ends the rows.
            public Object[] next() 
            throws CustomProcedureException, SQLException {
                Object[] result = null;

                if(counter < aKeys.length){
                	result = new Object[]{ aKeys[counter] };
         	    } 
                counter++;
                
                return result;
            }

            @Override
            public void close() 
            throws CustomProcedureException, SQLException {
                // nothing to do
            }
        };  
    }
	    
    public void close() 
    throws CustomProcedureException, SQLException {
        if (outputCursor != null)
            outputCursor.close();
    }

    public String getName() {
        return "InMemKeyTable";
    }

    public String getDescription() {
        return "Custom procedure that stores an in-memory table.  Use to support IN conditions with published procedures.";
    }

    /**
     * Changes to the set take effect at once, so commit and rollback have nothing to do.
     */
    public boolean canCommit() {
        return true;
    }

    public void commit()
            throws SQLException {
    }

    public void rollback()
            throws SQLException {
    }

    public boolean canCompensate() {
        return true;
    }

    public void compensate(ExecutionEnvironment qenv)
            throws SQLException {
        System.out.println("OutputCursor.compensate(): invoked="+invoked);
    }

}
