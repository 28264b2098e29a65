/*
 * Runs a local smoke test by starting a TestServer with empty Properties, connecting an SPTPClient
 * to localhost, and sending PDUs for the server to print.
 */
package com.gallerex.whoisd.sptp.test;

import com.gallerex.whoisd.sptp.PDU;
import com.gallerex.whoisd.sptp.SPTPClient;

import java.io.IOException;
import java.util.Properties;

public class TestApp {

	public static void main(String[] args) {
		final TestServer server = new TestServer();
		server.init(new Properties());
		server.startService();
		
		final SPTPClient client = new SPTPClient("localhost", "8236");
		client.connect();
		
		try {
			// Sends ten PDUs, each built from the loop counter and carrying two text segments that
			// include that counter, so printed output can be matched to its send.
			for(int i = 0; i < 10; i++) {
				PDU pdu = new PDU(i);
				pdu.addSegment(("message 1 #"+i).getBytes());
				pdu.addSegment(("message 2 #"+i).getBytes());
				client.writePDU(pdu);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}
