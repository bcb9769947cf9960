package com.ibm.mmms.managers;

import com.ibm.mmms.models.objects.RecordObj;
import com.ibm.mmms.threads.Record;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The record queues and the one Record thread that drains them.
 */
public class ThreadManager {
    public static BlockingQueue<RecordObj> _queue = new LinkedBlockingQueue<RecordObj>();
    public static BlockingQueue<RecordObj> _failedQueue = new ArrayBlockingQueue<RecordObj>(10000);
    public static volatile boolean _isRecordThreadAlive = false;
    public static volatile boolean _threadErrorStatus = false;

    private static final ThreadManager instance = new ThreadManager();

    private Record recordThread;

    public static ThreadManager getInstance() {
        return instance;
    }

    public synchronized void startRecordThread() {
        if (recordThread == null || !recordThread.isAlive()) {
            recordThread = new Record();
            recordThread.setDaemon(true);
            recordThread.start();
        }
    }

    /**
     * Interrupts the thread and waits for it to write out its failed records; without holding the
     * manager's lock, which the thread takes to send notifications.
     */
    public void stopRecordThread() throws InterruptedException {
        Record r;
        synchronized (this) {
            r = recordThread;
            recordThread = null;
        }
        if (r != null) {
            r.interrupt();
            r.join(10000);
        }
    }

    /**
     * Wakes whoever waits on the manager; the caller holds its lock.
     */
    public void sendNotifications() {
        notifyAll();
    }
}
