package com.ibm.mmms.data;

import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.ConfigFileHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands out one database connection per thread, cached in a ThreadLocal and reused until it is
 * closed.
 */
public class TLC {
	private static final Log log = LogFactory.getLog(TLC.class);
    
	/**
	 * This is read once at class load, so later changes to the log level do not affect these debug
	 * messages.
	 */
	private static boolean isDebug = log.isDebugEnabled();
    
	private static ThreadLocal<Connection> connTLObject = new ThreadLocal<Connection>();

    /**
     * Get a database connection for the current thread, opening a new one if needed.
     *
     * @return the thread's connection
     */
    public static Connection getConnection() throws SQLException, NamingException{

     	Connection conn = connTLObject.get();  // Attempt to get a previous connection for this thread.
     		
		// A cached connection that has been closed is replaced by a new one, and the new one is
		// cached in its place.
		if (conn == null || conn.isClosed()) {
		    if (Config.env.equals("mashuphub")) {
		    	// Running inside Mashup Hub - use its data source
		    	DataSrc ds = DataSrcFactory.getDataSource();
		    	conn = ds.getConnection();
		    	// Set the current schema for db2
		    	if(Config.dbtype.equals("db2")&& !"".equals(ConfigFileHelper.getHubDbSchema())){
		    		log.debug("Setting db schema for tracking system connections: " + ConfigFileHelper.getHubDbSchema());
    			    Statement s = conn.createStatement();
	    	        try {
	    	        	s.execute("SET SCHEMA "+ ConfigFileHelper.getHubDbSchema());
	    	        } catch (SQLException e) {
	    	        	s.close();
	    	        	conn.close();
	    	        	throw e;
	    	        }
	    	        s.close();
		    	}
		    	
		    	Database.updateDBFromMH();
		    } else if (Config.env.equals("test")) {
		    	// Test environment
				if (isDebug) {
					log.debug("Using temp connection driver");
				}			
				conn = (new TempConnectionDriver("C:\\workspace\\mmms-mh20\\WebContent\\\\")).getConnection();
			} else {
		    	// Look up the data source through JNDI
				DataSource ds = null;
				// Tomcat names are looked up under java:comp/env. wasce and was look up
				// Config.dbname directly in the initial context.
				if (Config.env.equals("tomcat")){
					Context initContext = new InitialContext();
					Context envContext  = (Context) initContext.lookup("java:comp/env/");
					ds = (DataSource) envContext.lookup(Config.dbname);
				} else if (Config.env.equals("wasce") || Config.env.equals("was")) {
				     
			         InitialContext ctx = new InitialContext();
			         ds = (DataSource) ctx.lookup(Config.dbname);
				}
				conn = ds.getConnection();
		    }
	    	// Creating and closing a statement makes an unusable connection fail here, before it
	    	// is cached.
	    	Statement statement;
	    	try {
	    		statement  = conn.createStatement();
	    	} catch (SQLException e) {
	    		conn.close();
	    		throw e;
	    	}
	    	statement.close();
			if (isDebug) {
				log.debug("Database connection successful");
			}
			connTLObject.set(conn); // Set the connection for this thread.
		}
		return(conn);
    }
    
    // Close database connection.
    
    public void closeConnection() throws SQLException {
		Connection conn = connTLObject.get();
		if (conn != null && !conn.isClosed()) {
			conn.close();
		}
	}
}
