/*
 * Supplies an SPTPServer whose per-connection handler is a TestServerThread.
 */
package com.gallerex.whoisd.sptp.test;

import com.gallerex.whoisd.sptp.SPTPServer;
import com.gallerex.whoisd.sptp.SPTPServerThread;

import java.io.IOException;
import java.net.Socket;

public class TestServer extends SPTPServer {

	protected SPTPServerThread createServerThread(SPTPServer server,
			Socket socket) {
		// If building the thread fails, the error is printed and null is returned.
		try {
			return new TestServerThread(server, socket);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
