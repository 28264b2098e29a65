/*
 * Runs an accept loop on its own thread and hands each client socket to a session object made by
 * the subclass's createServerThread. init must run first: it binds the listening socket to the
 * port under the key prefix + "server.port" (8236 when absent) and, if "threads.pool.enabled" is
 * true, builds a ThreadsPool. Accepted sessions run on that pool or on their own thread and are
 * kept in a synchronized list that removeThread trims as sessions end. shutdownMonitor keeps the
 * registering of a new session and stopService from interleaving, so stopService sees every
 * session added before it ran.
 */
package com.gallerex.whoisd.sptp;

import com.gallerex.whoisd.util.InitializationException;
import com.gallerex.whoisd.util.ServiceThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.sibinco.util.threads.ThreadsPool;

public abstract class SPTPServer extends Thread implements ServiceThread {
	private static final Category logger = Category.getInstance(SPTPServer.class);

	private boolean stop = false;
	private ServerSocket serverSocket = null;
	private List threads = Collections.synchronizedList(new LinkedList());
	private Object shutdownMonitor = new Object();
	protected ThreadsPool tpool = null;

	/**
	 * Initialize server
	 *
	 * @param config
	 * @throws InitializationException
	 */
	public void init(Properties config) throws InitializationException {
		init(config, "");
	}

	/**
	 * Initialize server
	 *
	 * @param config
	 * @throws InitializationException
	 */
	public void init(Properties config, String prefix) throws InitializationException {
		logger.debug("init(..)");
		String serverPortKey = prefix + "server.port";
		int port;
		try {
			port = Integer.parseInt(config.getProperty(serverPortKey, "8236"));
		} catch (NumberFormatException e) {
			throw new InitializationException("Bad value of " + serverPortKey + ": " + config.getProperty(serverPortKey));
		}
		logger.info(prefix + "server.port: " + config.getProperty(serverPortKey, "8236"));
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			throw new InitializationException(e);
		}
		// These pool keys take no prefix, so servers sharing one Properties object share this
		// setting.
		boolean threadsPoolEnabled = Boolean.valueOf(config.getProperty("threads.pool.enabled", "false")).booleanValue();
		if (threadsPoolEnabled) {
			tpool = new ThreadsPool(config, "threads.pool");
		}
		logger.debug("init(..) finished");
	}

	/**
	 * Create server instance
	 */
	public SPTPServer() {
		;
	}

	/**
	 * Create server instance with name
	 *
	 * @param name
	 */
	protected SPTPServer(String name) {
		super(name);
	}

	protected SPTPServer(ThreadsPool tpool) {
		this.tpool = tpool;
	}

	/**
	 * Start server threads & listening
	 */
	public void startService() {
		logger.debug("startService()");
		// A Thread can be started only once, so a second startService call throws
		// IllegalThreadStateException.
		stop = false;
		start();
	}

	/**
	 * Close all sessions & stop server
	 */
	public void stopService() {
		synchronized (shutdownMonitor) {
			SPTPServerThread thread;
			// Each session is taken off the list before it is stopped; its own stopService then
			// calls removeThread, which finds nothing left to remove.
			while (threads.size() > 0 && (thread = (SPTPServerThread) threads.remove(0)) != null) {
				thread.stopService();
			}
			logger.debug("stopService()");
			stop = true;
			try {
				// Closing the socket makes a blocked accept in run throw, which ends the accept
				// loop.
				serverSocket.close();
			} catch (IOException e) {
				logger.error("I/O Error: " + e, e);
			}
		}
	}

	/**
	 * Listen server socket for connect
	 */
	public void run() {
		try {
			Socket socket = null;
			// Without init this RuntimeException escapes run, since only IOException is caught
			// below.
			if (serverSocket == null) throw new RuntimeException("Server socket is not inited");
			logger.info("Waiting for client connect");
			while (!stop && !serverSocket.isClosed() && ((socket = serverSocket.accept()) != null)) {
				synchronized (shutdownMonitor) {
					SPTPServerThread thread = createServerThread(this, socket);
					if (thread != null) {
						logger.info("Client connected");
						if (tpool != null) {
							tpool.execute(thread);
						} else {
							thread.startService();
						}
						threads.add(thread);
					} else {
						logger.error("Can not open client connection");
					}
				}
				logger.info("Waiting for client connect");
			}
		} catch (IOException e) {
			// When stopService closed the socket, stop is already true, so the expected exception
			// is not logged as an error.
			if (!stop) {
				logger.error("I/O error: " + e, e);
			}
			stopService();
		}
	}

	/**
	 * Removes closed thread from list
	 */
	protected boolean removeThread(SPTPServerThread thread) {
		return threads.remove(thread);
	}

	public int getThreadsCount() {
		return threads.size();
	}

	/**
	 * Creates server thread instance
	 *
	 * @param server
	 * @param socket
	 * @return
	 */
	protected abstract SPTPServerThread createServerThread(SPTPServer server, Socket socket);
}
