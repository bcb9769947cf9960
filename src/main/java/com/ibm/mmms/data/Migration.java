package com.ibm.mmms.data;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copies the rows of a fixed set of tables from an old data source into a new one. Primary key
 * values are kept by filling gaps in the old id sequence with placeholder rows, which are deleted
 * once the table is loaded.
 */
public class Migration {

	private DataSrc nds; // New data source 
	private DataSrc ods; // Old data source 
	
	private Connection newconn;
	private Connection oldconn;

	private String oldschema; 
	private String newschema;
    private Statement news;
    private Statement olds;
    
    private static final int DEFAULT_COMMIT_SZ = 500;
    
    // Size of batches to insert during migration.
    protected int commitSize = DEFAULT_COMMIT_SZ;
    
    // Mapping of table names to their primary key columns.
    private static HashMap<String,String> idmap;
    
    private static final Log log = LogFactory.getLog(Migration.class);
    
    static {
    	idmap = new HashMap<String,String>();
    	idmap.put("mmms_blacklist", "id");
    	idmap.put("mmms_cdrelements", "id");
    	idmap.put("mmms_consumerlimits", "id");
    	idmap.put("mmms_consumers", "id");
    	idmap.put("mmms_dlog", "id");
    	idmap.put("mmms_formulas", "id");
    	idmap.put("mmms_grouplimits", "id");
    	idmap.put("mmms_groups", "id");
    	idmap.put("mmms_offering_data", "id");
    	idmap.put("mmms_services", "id");
    	idmap.put("mmms_venders", "id");
    }
    
    /**
     * Both connections and statements are opened here and held for the life of the object. Every
     * later step uses them.
     */
    public Migration(DataSrc oldds, DataSrc newds) throws SQLException {
   		nds = newds;
   		ods = oldds;
   		newconn = nds.getConnection();
   		oldconn = ods.getConnection();
   		oldschema = ods.getSchema(); 
   		newschema = nds.getSchema();  
   		// When no schema is set we make default schema assignment based on username
   		if (oldschema == null || oldschema.equals(""))
   			oldschema = ods.getUsername();
   		news=newconn.createStatement();
   		olds=oldconn.createStatement();
   		// The old schema has already fallen back to the user name. So an unset new schema ends up
   		// as the old schema or that user name.
   		if (newschema == null || newschema.equals(""))
   			newschema = oldschema;
   		// IDS, Oracle and MSSQL connections get no SET SCHEMA. For those, unqualified table names
   		// resolve to the connection's own default.
   		if ( !nds.isIDS && !nds.isOracle && !nds.isMSSQL  )
           news.execute("SET SCHEMA "+ newschema);
        if ( !ods.isIDS && !ods.isOracle && !ods.isMSSQL )
           olds.execute("SET SCHEMA "+ oldschema);        
   }
    	
    /** 
     * Migrates the data from the old data source to the new data source on a table-by-table basis. 
	 *      Tables must be moved in a order that respects foreign keys relationships - conceivably 
	 *      this could be under the control of the calling app.
     * 
     * @return true if all tables were migrated, false on any error
     */
    public boolean migrateTables() {
    	// Tables are copied in this order, and each one is committed on its own. The first
    	// exception stops the rest. Tables already copied stay in the new source and the method
    	// returns false.
    	try {
			migrateTable("mmms_blacklist");
    		migrateTable("mmms_cdrelements");
    		migrateTable("mmms_consumerlimits");
    		migrateTable("mmms_consumers");
    		migrateTable("mmms_dlog");
			migrateTable("mmms_formulas"); 
    		migrateTable("mmms_grouplimits");
    		
			migrateTable("mmms_groups");
    		migrateTable("mmms_offering_data");
    		migrateTable("mmms_services");
    		migrateTable("mmms_venders");
			
			return(true);
		} catch (Exception e) {
    		e.printStackTrace();
			log.error(e);
			return(false);
		}
    }
    
    /**
     * Identity columns are left out of the insert, so the parameter index falls behind the result
     * set index. For example, if column 1 is the id, result set column 2 fills parameter 1.
     */
    private void migrateRow(ResultSet rs, PreparedStatement ps, String table) throws SQLException, HubException {
    	int result;
            ResultSetMetaData rsmd = rs.getMetaData();
           

			int columnCount = rsmd.getColumnCount();
			int column = 1;
			for (int i=1;i <= columnCount; i++) {
						if ( !isAutoIncrementColumn (rsmd, i, table) ) {
						 setParamForType (rsmd.getColumnType(i), i, ps, column, rs, table) ;
						 column++;
						} 
			}
                	result = ps.executeUpdate();
                	// Each insert must touch exactly one row, or migration of this table stops.
                	if (result != 1) {
                		throw new HubException("Bad row count on update during migration:" + result);
                	}
    }
    
    public int getCommitSize() {
    	return(commitSize);
    }
    
    //Migrate data from one table to another
    private void migrateTable(String table) throws SQLException, HubException {

        ResultSet oldrs;
        String tableName;
        PreparedStatement ps;
        // Commits happen here only when the new connection is not in auto-commit mode.
        boolean inAutoCommitMode = newconn.getAutoCommit();
        int commitSz = getCommitSize();
        int commitCount = 0;
		try {
			// A failed delete or identity reset is only logged. The copy then goes on into
			// whatever the table still holds.
			news.executeUpdate("delete from " + table);
			resetIdentity(table);
		} catch (SQLException e) {
			log.warn("Could not delete data in new table " + table, e);
		}
		// Primary key column, used to read the old rows in id order
		String idColName = idmap.get(table.toLowerCase(Locale.ENGLISH));
		
		oldrs=olds.executeQuery("select * from " + table + " order by " + idColName);
		  
		ResultSetMetaData rsmd = oldrs.getMetaData();
		// The target name comes from the metadata of column 1. Oracle and MSSQL use the name as
		// passed, and IDS uses it lower-cased.
		tableName = rsmd.getTableName(1);
		if ( (nds.isOracle || nds.isMSSQL) ) tableName = table;
		if (nds.isIDS)
        	tableName = tableName.toLowerCase(Locale.ENGLISH);
		// The insert omits the id column, so the new database generates ids itself. The loop below
		// keeps those generated ids equal to the old ones.
		ps=buildPreparedStatement(tableName, rsmd);
		
		// This logic assumes the primary key of each table begins with 1.
		
		int currentRow = 0;
		int nextRow = 0;
		ArrayList<Integer> emptyRows = new ArrayList<Integer>(); // ids of dummy rows inserted to fill gaps
		while (oldrs.next()) {
			
			// Column 1 must be the primary key. The gap logic relies on ids being unique,
			// ascending and starting at 1.
			nextRow = oldrs.getInt(1); // The current primary key in old table           
			// For old ids 1, 2, 5: after row 2, currentRow is 2. Placeholder rows take ids 3 and
			// 4, and then the real row 5 is inserted and gets id 5.
			if (nextRow != (currentRow + 1)) {
				//Missing one or more rows - load in dummy data for these rows.
				while (currentRow != (nextRow-1)) {
					insertDummyRow(oldrs, ps, idColName, currentRow+1, table);
					currentRow++;
					++commitCount;
					emptyRows.add(currentRow);
					// This uses an equality test because the count is reset at every batch
					// boundary inside the gap loop.
					if ( !inAutoCommitMode && (commitCount == commitSz) ) {
						newconn.commit();
						commitCount = 0;
					}
				}
				migrateRow(oldrs, ps, table);
				currentRow++;
				++commitCount;
				
			} else {
				migrateRow(oldrs, ps, table);
				currentRow++;
				++commitCount;
			}
			if ( !inAutoCommitMode && (commitCount >= commitSz)) {
				newconn.commit();
				commitCount = 0;
			}
		} // endwhile - next row
		
		oldrs.close();	
		ps.close();
		
	
	// Remove the dummy rows that filled gaps in the id sequence
	// Placeholders are removed only after every insert, so the identity counter has already moved
	// past their ids.
	for (Integer emptyRow: emptyRows )
	{
		news.executeUpdate("DELETE FROM " + tableName + " WHERE " + idmap.get(tableName.toLowerCase(Locale.ENGLISH))+ "=" + emptyRow.toString());
	}	

	if (log.isDebugEnabled()) {
		int count = getRowCount (table);
		log.debug("Table: " + table + " " + count + " row(s)");	
	}
	
	// The next identity value for the new table must be ahead of the highest id
	int maxVal = getMaxIdentity(table);
	if (maxVal > 0) {
		if (log.isDebugEnabled()) {
			log.debug("Table: " + table + " max id=" + maxVal);
		}
		updateIdentity(table, maxVal + 1);
	}
	if ( !inAutoCommitMode)
		newconn.commit();
} //end migrate

	/**
	 * Only DB2 and Derby are altered. For example, a max id of 42 restarts the column at 43. Other
	 * databases are left unchanged.
	 */
	protected void updateIdentity(String table, int startVal) throws SQLException {
		//
		// Updates the next identity to use.
		//
		String alterTable = null;
		if (nds.isDB2 || nds.isDerby) {
			alterTable = "ALTER TABLE " + table + " ALTER " + idmap.get(table.toLowerCase(Locale.ENGLISH)) + " RESTART WITH " + startVal ;
			alterTable = DBHelper.injectSchema(alterTable);
		}
		if (alterTable != null) news.execute(alterTable);
		// until we have an example of "restart" identity usage for IDS, we can consider it a no-op
	}
	
	/**
	 * Returns -1 when the table has no registered id column, and 0 when the table is empty because
	 * SQL NULL reads as 0 through getInt.
	 */
	protected int getMaxIdentity(String table) throws SQLException {
		int maxVal = -1;
		String colName = idmap.get(table.toLowerCase(Locale.ENGLISH));
		if (colName != null) {
			String sql = "SELECT MAX(" + colName + ") FROM " + table;
			ResultSet rs = news.executeQuery(sql);
			if (rs != null) {
				rs.next();
				maxVal = rs.getInt(1);
				rs.close();
			}
		}
		return(maxVal);
	}
	
	protected int getRowCount(String table) throws SQLException {
		int countVal = 0;
		String sql = "SELECT COUNT(*) FROM " + table;
		ResultSet rs = news.executeQuery(sql);
		if (rs != null) {
			rs.next();
			countVal = rs.getInt(1);
			rs.close();
		}
		return(countVal);
	}
	
	/**
	 * DB2 and Derby restart the id column at 1. Oracle drops the sequence named table_seq and
	 * recreates it at 1; a failed drop is tolerated because the sequence may not exist yet. MSSQL
	 * and IDS are left as they are.
	 */
	protected void resetIdentity(String table) throws SQLException {
		/*
         *  Reset autoincrement values.  This gets difficult due to the differences amogst
         *  database types.  Set up logic to handle each specific vendor.  
         */
		String alterTable = null;
		if (nds.isDB2 || nds.isDerby) {
			alterTable = "ALTER TABLE " + table + " ALTER " + idmap.get(table.toLowerCase(Locale.ENGLISH)) + " RESTART WITH 1" ;
			alterTable = DBHelper.injectSchema(alterTable);
		} else if (nds.isOracle) {
			String dropSequence = "DROP SEQUENCE " + table + "_seq"; 
			try {
				news.execute(dropSequence);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			alterTable="CREATE SEQUENCE " + table + "_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE" ;
		}
		if (alterTable != null) news.execute(alterTable);
		// until we have an example of "restart" identity usage for IDS, we can consider it a no-op
	}
	
    /**
     * Binds placeholder values to every parameter of the insert and runs it once, producing one
     * throw-away row whose id is generated by the database.
     */
    protected void insertDummyRow(ResultSet rs, PreparedStatement ps, String idColName, int currentRow, String table) throws HubException {
 
    	ParameterMetaData pmd=null;
    	ResultSetMetaData rsmd=null;
    	int paramCount=0;
    	int columnCount=0;
    	int column;
    	int result;
    	try {
    		pmd = ps.getParameterMetaData();
    		rsmd = rs.getMetaData();
    		
    		paramCount = pmd.getParameterCount();
    		columnCount = rsmd.getColumnCount();
    	} catch (SQLException e) {
			log.error("Exception getting metadata", e);
			throw new HubException (e);
		}
    		// now for dummy data
    		try {
    		// On Oracle, parameter types are taken from the old result set columns, skipping
    		// identity columns in the same way as the statement. Other databases use the
    		// statement's own parameter metadata.
    		if (nds.isOracle) {
    			column = 1;
    			
    			for (int i=1; i<=columnCount; i++) {
    				if ( !isAutoIncrementColumn (rsmd, i, table) ) {
    					 setDummyParamForType (rsmd.getColumnType(i), column, ps) ;
    					 column++;
    				}
    			}
    		}
    		else
    			for (int i=1; i<=paramCount; i++) {
    				setDummyParamForType (pmd.getParameterType(i), i, ps) ;
    			}
			} catch (SQLException e) {
				log.error("Exception in insertDummyRow while trying to set parameter value", e);
				throw new HubException (e);
			}
    		try {
    			result = ps.executeUpdate();
    			if (result != 1) {
    				throw new HubException("Bad row count on update during migration:" + result);
    			}
			} catch (SQLException e) {
				log.error("Exception inserting dummy row into table", e);
				throw new HubException (e);
			}
    }
    
    /** 
     * A column counts as auto-increment if the metadata says so, or if it is the
     *  primary key column registered for the table in the id map.
     * @param rsmd metadata of the old result set
     * @param i column index
     * @param table table name
     * @return true if the column is treated as an identity column
     */
    protected boolean isAutoIncrementColumn(ResultSetMetaData rsmd, int i, String table) throws SQLException
    {
    	if (rsmd.isAutoIncrement(i))
    		return(true);
    	String tableName = table.toLowerCase(Locale.ENGLISH);
    	String idColumn = idmap.get(tableName);
    	if (idColumn == null)
    		return(false);
    	String columnName = rsmd.getColumnName(i).toLowerCase(Locale.ENGLISH);
    	return(columnName.equals(idColumn));
    }
    
    /**
     * rscol is the result set column and i is the insert parameter index. Any type not listed,
     * such as TIMESTAMP, stops the migration with a HubException.
     */
    private void setParamForType(int type, int rscol, PreparedStatement ps, int i, ResultSet rs, String tblname) throws SQLException, HubException{
        Blob blob;
        Clob clob;
        long length;
        InputStream stream;
        Reader reader;

        switch(type){
            case Types.BIGINT:
                ps.setLong(i, rs.getLong(rscol));
                if (rs.wasNull()) ps.setNull(i, type);
                break;
            case Types.LONGVARBINARY:
            case Types.BLOB: 
            	blob = rs.getBlob(rscol);
            	// Oracle and MSSQL receive a non-null LOB as a stream with an explicit length. A
            	// null LOB goes through setBlob unchanged.
            	if ((nds.isOracle || nds.isMSSQL) && blob != null) {
                	length=blob.length();
                    stream=blob.getBinaryStream();
                    ps.setBinaryStream(i, stream, (int) length);
                } else {
                    ps.setBlob(i, blob);
                }
                break;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            {
            	String columnValue = rs.getString(rscol);
            	// The check is on the parameter index, not the result set column. For
            	// mmms_services, parameter 5 always receives this fixed text instead of the old
            	// value.
            	if ("mmms_services".equals(tblname)&& i==5) {
            		ps.setString(i, "Mashup Hub Object");
            	} else {
            		ps.setString(i, columnValue);
            	}
        	}
                break;
            case Types.NUMERIC:
                ps.setBigDecimal(i, rs.getBigDecimal(rscol));
                break;
            case Types.INTEGER:
                ps.setInt(i, rs.getInt(rscol));
                if (rs.wasNull()) ps.setNull(i, type);
                break;
            case Types.SMALLINT:
                ps.setShort(i, rs.getShort(rscol));
                if (rs.wasNull()) ps.setNull(i, type);
                break;
            case Types.FLOAT:
                ps.setFloat(i, rs.getFloat(rscol));
                if (rs.wasNull()) ps.setNull(i, type);
                break;
            case Types.DOUBLE:
                ps.setDouble(i, rs.getDouble(rscol));
                if (rs.wasNull()) ps.setNull(i, type);
                break;
            case Types.DATE:
               	 ps.setDate(i, rs.getDate(rscol));
                break;
            case Types.CLOB:
            	clob = rs.getClob(rscol);
            	if ((nds.isOracle || nds.isMSSQL) && clob != null) {
                	length=clob.length();
                    reader=clob.getCharacterStream();
                    ps.setCharacterStream(i, reader, (int) length);
                } else {
                    ps.setClob(i, clob);
                }
                break;
            default:
            	throw new HubException ("Unhandled datatype in setParamForType; type: " + type + ", parameter#:" + i);	
        }
    }
    
    /**
     * Placeholder values only need to satisfy column types. Any unlisted type throws a
     * HubException.
     */
    private void setDummyParamForType(int type, int i, PreparedStatement ps) throws SQLException, HubException {
        byte[] b = new byte[1];
        ByteArrayInputStream bais;
        CharArrayReader car;
        char[] c = new char[1];
        
        b[0] = '`';
        c[0] = 'A';
        
         
        switch(type){
            case Types.BIGINT:
                ps.setLong(i, 0L);
                break;
            case Types.LONGVARBINARY:
            case Types.BLOB: 
            	bais = new ByteArrayInputStream(b);
                ps.setBinaryStream(i, bais, 1);
                break;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                ps.setString(i, "x");
                break;
            case Types.NUMERIC:
            case Types.INTEGER:
                ps.setInt(i, 0);
                break;
            case Types.SMALLINT:
                ps.setShort(i, (short) 0);
                break;
            case Types.FLOAT:
                ps.setFloat(i, 0.0F);
                break;
            case Types.DOUBLE:
                ps.setDouble(i, 0.0D);
                break;
            case Types.DATE:
                ps.setDate(i, new Date(System.currentTimeMillis()));
                break;
            case Types.CLOB:
            	car = new CharArrayReader(c);
                ps.setCharacterStream(i, car, 1);
                break;
            default:
            	throw new HubException ("Unhandled datatype in setDummyParamForType " + type);	
        }
    }
    
    /**
     * Build a prepared statement based on the result set meta data. We
     * make the assumption here that the metadata indicates the table 
     * it was generated from, so we can build the prepared statement with
     * the new table.
     * 
     * @param table name of the table to insert into
     * @param rsmd metadata of the old result set
     * @return the insert statement for the new table
     * @throws SQLException
     */
    private PreparedStatement buildPreparedStatement(String table, ResultSetMetaData rsmd) throws SQLException {
        // For columns id, name, desc with id as identity, this builds INSERT INTO schema.table
        // ("name", "desc") VALUES (?, ?). The separators assume the last column is never an
        // identity column.
        PreparedStatement ps;
        StringBuffer stmt;
        
        int columnCount = rsmd.getColumnCount();
        stmt=new StringBuffer();
        
        stmt.append("INSERT INTO ");
        if ( !nds.isIDS && !nds.isOracle && !nds.isMSSQL ) {
        	stmt.append(newschema);
        	stmt.append('.');
        }
        stmt.append(table);
        stmt.append(" (");
        
        for (int i=1; i <= columnCount; i++) {  
                if ( !isAutoIncrementColumn (rsmd, i, table) ) {
            	if (nds.isIDS) {
                	stmt.append(rsmd.getColumnName(i).toLowerCase(Locale.ENGLISH));
                	if (i != columnCount)
                    	stmt.append(", ");
            	} else {
                	// Non-IDS targets get quoted, case-sensitive column names. Names coming from
                	// IDS are upper-cased to match.
                	stmt.append("\"");
                	if (ods.isIDS)
                		stmt.append(rsmd.getColumnName(i).toUpperCase(Locale.ENGLISH)); 
                	else 
                		stmt.append(rsmd.getColumnName(i));
                	if (i != columnCount)
                    	stmt.append("\", ");
            	}                        
            }
        }
        
        if (nds.isIDS) {
        	stmt.append(") VALUES (");
        } else {
        	stmt.append("\") VALUES (");
        }
        
        for (int i=1; i < columnCount; i++) {   
            if ( !isAutoIncrementColumn (rsmd, i, table) )
        	stmt.append("?, ");
        }
        
        stmt.append("?)");
        String ps_stmt = stmt.toString();
        if (log.isTraceEnabled()) {
           log.trace("Prepared Statement for migration: " + ps_stmt);
        }
        ps=newconn.prepareStatement(ps_stmt);
        
        return(ps);
    }
}
