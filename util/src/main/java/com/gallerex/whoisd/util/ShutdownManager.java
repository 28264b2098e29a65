/*
 * Thread that, when run, calls stopService on each registered ServiceThread, newest first, and
 * logs each one. Services must be added through addThread before run executes.
 */
package com.gallerex.whoisd.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class ShutdownManager extends Thread {
    private static final Category logger = Category.getInstance(ShutdownManager.class);

    private List threads = new ArrayList();
    
    public void addThread(ServiceThread thread) {
        threads.add(thread);
    }

    public void run() {
        logger.info("Run ShutdownManager (" + threads.size() + " threads in list)");
        // stop in reverse order of registration
        for (int i = threads.size() - 1; i >= 0; i--) {
            ServiceThread thread = (ServiceThread) threads.get(i);
            logger.debug("Shutting down thread " + thread.getName() + " (" + thread.getClass().getName() + ")");
            // An exception thrown here ends run, leaving services registered earlier unstopped.
            thread.stopService();
        }
        logger.info("Threads have been stoped");
    }

}
