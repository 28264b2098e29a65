/*
 * Handles one server connection by printing each received PDU to standard output, with no reply or
 * other processing.
 */
package com.gallerex.whoisd.sptp.test;

import com.gallerex.whoisd.sptp.PDU;
import com.gallerex.whoisd.sptp.ProcessException;
import com.gallerex.whoisd.sptp.SPTPServer;
import com.gallerex.whoisd.sptp.SPTPServerThread;

import java.io.IOException;
import java.net.Socket;

public class TestServerThread extends SPTPServerThread {

	/**
	 * An IOException from the superclass constructor is passed on to TestServer, which catches it.
	 */
	public TestServerThread(SPTPServer server, Socket socket) throws IOException {
		super(server, socket);
	}

	/**
	 * Prints the PDU through its string form and throws nothing itself.
	 */
	protected void processPDU(PDU pdu) throws ProcessException {
		System.out.println("Received PDU: "+pdu);
	}
	
}
