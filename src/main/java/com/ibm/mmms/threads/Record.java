/*
 * A background thread that drains ThreadManager's record queue into the database and keeps failed
 * records for a backup file. run sleeps five seconds at a time while the queue is absent or empty.
 * When records are waiting, it turns off auto-commit, writes each record with writeToDB until the
 * queue is empty, then commits once and closes the connection. Records whose write fails go to the
 * failed queue, which flushFailedToFile turns into INSERT lines appended to the backup file once
 * 1000 failures pile up, and again when the thread stops. The ThreadManager flags tell other code
 * whether this thread is alive and whether saving to file failed.
 */
package com.ibm.mmms.threads;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.RecordObj;
import com.ibm.mmms.utils.Helper;

import java.io.BufferedWriter;
import java.io.FileWriter;

import org.apache.log4j.Logger;

public class Record extends Thread {
    
    final static String copyright() {
      return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    
    private static final Logger log = Logger.getLogger(Record.class);
    /**
     * Read once when the class loads, so later changes to the logger level do not switch debug
     * output on or off.
     */
    private static boolean isDebug = log.isDebugEnabled();


    public Record(){
        super("Record");
    }
    
    public void run() {
        if (isDebug)
          log.debug("MMMS Record Thread Running");
        
        // Set before looping so observers see the thread as alive; it is cleared only after the
        // loop ends or when a file write fails.
        ThreadManager._isRecordThreadAlive = true;
        ThreadManager._threadErrorStatus = false;
        
        RecordObj query;
        int failed = 0;
        
        // The loop is left only when one of the sleeps is interrupted.
        while(true) {
            if (ThreadManager._queue == null) {
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } 
            else {
                // The null check repeats the outer one; peek decides whether there is work without
                // blocking.
                if (ThreadManager._queue == null || ThreadManager._queue.peek() != null) {
                	// All records of one batch share a transaction that is committed after the
                	// queue is emptied.
                	Database.setAutoCommit(false);
                    do {
                        try {
                            // take blocks only if the queue became empty after the peek.
                            query = ThreadManager._queue.take();  // blocks
                            if (!writeToDB(query)) { // failed write to DB 
                                log.fatal("Database appears to be unreachable or some bad input.");
                                
                                
                                // The flush runs when the counter reaches 1000, before the current
                                // record is added, so the counter restarts at 0 and then becomes
                                // 1.
                                if(failed == 1000) {
                                	flushFailedToFile();
                                	failed = 0;
                                }
                                // save query for later attempt
                                log.fatal("Logged failed query away for later");
                                
                                try {
                                    // add throws when a bounded queue is full, and the record is
                                    // then dropped after a warning.
                                    ThreadManager._failedQueue.add(query);  // don't wait
                                }
                                catch (Exception e) { // just to protect against a max capacity queue
                                    log.warn("Failed queue full");
                                }
                                
                                failed++;
                            }   
                        } catch (Exception e){ // error taking from record queue
                             log.error("Error taking from record queue");
                        }
                    } while (ThreadManager._queue != null && ThreadManager._queue.peek() != null);
                    try {
                    	// A commit failure is logged, and the connection is closed anyway.
                    	Database.commit();
                    } catch (Exception e) {
                    	log.error("Error commiting records", e);
                    }
                    Database.closeConnection();
                    
                    // Notifications go out only in the test environment, and only while holding
                    // the ThreadManager lock.
                    if (Config.env.equals("test")) {
                    	ThreadManager tm = ThreadManager.getInstance();
                    	synchronized(tm) {
                    		tm.sendNotifications();
                    	}
                    }
                }
                else { 
                	// no data to process 
                	try {
                		sleep(5000);
                    } catch (InterruptedException e) {
                    	Thread.currentThread().interrupt();
                        break;
                    } 
                }
            }
        }
        
        if (isDebug) {
            try {
                log.debug("MMMS Record Thread Shutting Down");
            } catch (Exception e) {
                // logging failures are ignored here
            }
        }
        // Failed records still held are written to file on the way out.
        flushFailedToFile();
        ThreadManager._isRecordThreadAlive = false;
    }
    
    // write queued failed records to the backup file
    private void flushFailedToFile() {
        try {
            if (isDebug) {
              log.debug("Flushing any failed queries to filesystem output");
            }
            

            RecordObj query;
            // The size is read once, so records added during the flush wait for the next flush.
            int size = ThreadManager._failedQueue.size();
            for (int i = 0; i < size; i++) {
                query = null;
                try {
                    query = ThreadManager._failedQueue.poll();
                    writeToFile(query);
                } catch (Exception fie) {
                    // A record that cannot be written is logged and skipped, since it was already
                    // polled, and the loop goes on with the next one.
                    log.error("Failed to write to filesystem: " + ((query != null) ? query.toString() : ""), fie);
                }
            }
            
        } catch (Exception e) {
            // failures here are ignored
        }
    }
    
    /**
     * Appends one INSERT line per call to the backup file; e.g. table T with elements a and b
     * gives INSERT INTO T (cid, recordId, a, b) VALUES('cid', default, va, vb), where each value
     * is formatted by Helper.buildRecordColumn.
     */
    private void writeToFile(RecordObj query) throws Exception {
        FileWriter fstream = null;
        try {
            fstream = new FileWriter(Config.getFileBackupPath(), true);
            BufferedWriter out = new BufferedWriter(fstream);
            
            String values = "";
            
            // create insert statement for CDR table
            String q = "INSERT INTO " + Database.buildServiceTableName(query.getServiceId()) + " (cid, recordId, ";
            // run through data elements and build up query string
            for (int i = 0; i < query.getData().length; i++) {
                CDRElementObj el = query.getData()[i];
                q +=  el.getName() + ", "; 
            }
            // Drops the ", " after the last column name, or after recordId when there are no
            // elements.
            q = q.substring(0, q.length() - 2);
            // Single quotes in the cid are doubled, e.g. a'b becomes 'a''b'.
            q +=  ") VALUES('" + String.valueOf(query.getCid()).replace("'", "''") + "', default, ";
            
            for (int i = 0; i < query.getData().length; i++) {
                values += Helper.buildRecordColumn(query.getData()[i].getValue(), query.getData()[i].getType()) + ", ";
            }
            // With no elements, the ", " after default is dropped instead.
            if(values.length() > 2) {
            	values = values.substring(0, values.length() - 2);
            } else {
            	q = q.substring(0, q.length() - 2);
            }
            
            q += values + ")";
            out.write(q);
            out.newLine();
            out.close();
            fstream.close();
        } catch (Exception e) {
            log.error("Problem saving failed query to file, some big problems.", e);
            // Any error sets the error flag, clears the alive flag and rethrows a new Exception,
            // which flushFailedToFile catches and logs for this record.
            ThreadManager._threadErrorStatus = true;
            ThreadManager._isRecordThreadAlive = false;
            if (fstream != null) try { fstream.close(); } catch (Exception ce) {}
            throw new Exception("Lots of problems");
        }
    }
    
    /**
     * Picks the insert routine by Config.structure; any exception is logged and counts as a failed
     * write by returning false.
     */
    private boolean writeToDB(RecordObj query) {
        try {
        	if(Config.structure.equals("traditional")) {
        		Database.prepareRecordStandalone(query);
        	} else {
        		Database.prepareRecordModified(query);
        	}
            return true;
        } catch (Exception e) {
            log.error("DB save error", e);
            return false;
        }
    }

}
