/*
 * Tests SPTP over real sockets. An echo server whose sessions send each PDU back, the stock
 * TestServer that prints what it gets, and a bare ServerSocket that never answers are driven by
 * SPTPClient. Tests start a server through init and then startService, and tearDown closes the
 * client and stops the server left in the fields. Covers request and answer, the thread pool, bad
 * ports, stopService with live and stalled sessions, close during a pending request, and PDU
 * encoding.
 */
package com.gallerex.whoisd.sptp;

import static org.junit.Assert.*;

import com.gallerex.whoisd.sptp.test.TestServer;
import com.gallerex.whoisd.util.InitializationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class SPTPTest {
	private SPTPServer server;
	private SPTPClient client;

	@After
	public void tearDown() {
		if (client != null) client.close();
		if (server != null) server.stopService();
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Properties portConfig(String prefix, int port) {
		Properties config = new Properties();
		// The key is prefix plus "server.port", so an empty prefix gives plain "server.port".
		config.setProperty(prefix + "server.port", Integer.toString(port));
		return config;
	}

	/** A server whose sessions answer each PDU with the same PDU. */
	static class EchoServer extends SPTPServer {
		/**
		 * Session behaviour comes from this factory: each accepted socket gets a thread whose
		 * processPDU writes the PDU back. A failed write is wrapped in a ProcessException, which
		 * only takes a message.
		 */
		protected SPTPServerThread createServerThread(SPTPServer server, Socket socket) {
			try {
				return new SPTPServerThread(server, socket) {
					protected void processPDU(PDU pdu) throws ProcessException {
						try {
							writePDU(pdu);
						} catch (IOException e) {
							throw new ProcessException(e.toString());
						}
					}
				};
			} catch (IOException e) {
				return null;
			}
		}
	}

	private SPTPClient startEcho(Properties config, String prefix) {
		server = new EchoServer();
		// init must come before startService. The client is given the same port string that was
		// read back from the settings.
		server.init(config, prefix);
		server.startService();
		client = new SPTPClient("localhost", config.getProperty(prefix + "server.port"));
		return client;
	}

	private static PDU pdu(int command, String s1, String s2) {
		PDU pdu = new PDU(command);
		pdu.addSegment(s1.getBytes());
		pdu.addSegment(s2.getBytes());
		return pdu;
	}

	@Test
	public void testAppServerPrintsEachPduButThePing() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stream is set to flush automatically so that the printed text can be polled while
		// the server thread writes, and the original stream is restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			int port = freePort();
			server = new TestServer();
			server.init(portConfig("", port));
			server.startService();
			client = new SPTPClient("localhost", Integer.toString(port));
			assertTrue(client.connect());
			// Commands 0, 1 and 2 are sent. The test expects command 0, the ping, not to be
			// printed, and waits up to 5000 ms until command 2 appears.
			for (int i = 0; i < 3; i++) {
				client.writePDU(pdu(i, "message 1 #" + i, "message 2 #" + i));
			}
			long deadline = System.currentTimeMillis() + 5000;
			while (!printed.toString().contains("Command: 0x2") && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertFalse(text.contains("Command: 0x0"));
		// The expected format has segments numbered from 1, each shown with PDU.bytesDebugString.
		assertTrue(text.contains("Received PDU: Command: 0x1, Segments: \n\t1: " + PDU.bytesDebugString("message 1 #1".getBytes())));
		assertTrue(text.contains("Received PDU: Command: 0x2"));
	}

	@Test
	public void serverSessionAnswersThroughWritePduAndSendRequestReturnsIt() throws Exception {
		SPTPClient client = startEcho(portConfig("sptp.", freePort()), "sptp.");
		// sendRequest writes the PDU and blocks for the reply, and the echo returns command 7 with
		// both segments.
		PDU answer = client.sendRequest(pdu(7, "abc", "de"));
		assertEquals(7, answer.getCommand());
		assertEquals("abc", new String(answer.getSegment(1)));
		assertEquals("de", new String(answer.getSegment(2)));
	}

	@Test
	public void threadsPoolRunsTheSessions() throws Exception {
		Properties config = portConfig("", freePort());
		config.setProperty("threads.pool.enabled", "true");
		SPTPClient client = startEcho(config, "");
		// With threads.pool.enabled set, tpool is created, and sessions still answer through it.
		assertNotNull(server.tpool);
		assertEquals(5, client.sendRequest(pdu(5, "x", "y")).getCommand());
	}

	@Test(expected = InitializationException.class)
	public void serverPortThatIsNotANumberFails() {
		Properties config = new Properties();
		config.setProperty("server.port", "port");
		// A port that isn't a number makes init throw InitializationException.
		new EchoServer().init(config);
	}

	@Test
	public void stopServiceEndsSessionsAndTheListeningSocket() throws Exception {
		Properties config = portConfig("", freePort());
		SPTPClient client = startEcho(config, "");
		client.sendRequest(pdu(1, "a", "b"));
		server.stopService();
		// By the time stopService returns, it has ended every session thread.
		assertEquals(0, server.getThreadsCount());
		try {
			// The closed session shows up on the client as an IOException, after which the client
			// reports itself disconnected.
			client.readPDU();
			fail("the session is closed");
		} catch (IOException e) {
			assertFalse(client.isConnected());
		}
		// the JDK releases the listening socket once the accepting thread has left accept()
		server.join(5000);
		// connect reports a refused connection as false rather than throwing.
		assertFalse(new SPTPClient("localhost", config.getProperty("server.port")).connect());
	}

	@Test
	public void stopServiceEndsASessionStalledInTheMiddleOfABody() throws Exception {
		Properties config = portConfig("", freePort());
		startEcho(config, "");
		try (Socket stalled = new Socket("localhost", Integer.parseInt(config.getProperty("server.port")))) {
			// the length announces 16 body bytes, and only 2 of them come
			stalled.getOutputStream().write(new byte[] {0, 0, 0, 20, 0, 1});
			// The test waits until the session thread is counted, then gives it 200 ms to block
			// while reading the rest of the body.
			while (server.getThreadsCount() == 0) {
				Thread.sleep(20);
			}
			Thread.sleep(200);
			final SPTPServer stopping = server;
			// The field is cleared so that tearDown doesn't stop this server a second time.
			server = null;
			Thread stop = new Thread() {
				public void run() {
					stopping.stopService();
				}
			};
			// As a daemon, a stopService that hangs can't keep the JVM alive. The join waits 3000
			// ms, and then the thread must have finished.
			stop.setDaemon(true);
			stop.start();
			stop.join(3000);
			assertFalse(stop.isAlive());
			assertEquals(0, stopping.getThreadsCount());
		}
	}

	@Test
	public void closeWhileARequestAwaitsItsAnswerEndsBothWhenTheServerDrops() throws Exception {
		// This listener accepts the connection but never answers, so sendRequest stays waiting for
		// its reply.
		try (ServerSocket silent = new ServerSocket(0)) {
			final SPTPClient client = new SPTPClient("localhost", Integer.toString(silent.getLocalPort()));
			Thread request = new Thread() {
				public void run() {
					try {
						client.sendRequest(pdu(1, "a", "b"));
					} catch (IOException expected) {
					}
				}
			};
			request.setDaemon(true);
			request.start();
			Socket session = silent.accept();
			// Reading one byte shows that the request has been written and the client is now
			// waiting for the answer.
			session.getInputStream().read();
			Thread close = new Thread() {
				public void run() {
					client.close();
				}
			};
			close.setDaemon(true);
			close.start();
			// close runs while the request is still pending. After 200 ms the far end drops the
			// session, and both threads must then end within 3000 ms.
			Thread.sleep(200);
			session.close();
			request.join(3000);
			close.join(3000);
			assertFalse(request.isAlive());
			assertFalse(close.isAlive());
		}
	}

	@Test(expected = InitializationException.class)
	public void clientPortThatIsNotANumberFails() {
		// The client constructor parses the port at once and throws InitializationException for
		// "x".
		new SPTPClient("localhost", "x");
	}

	@Test
	public void closedClientDoesNotConnectAgain() throws Exception {
		SPTPClient client = startEcho(portConfig("", freePort()), "");
		assertTrue(client.connect());
		client.close();
		// Once closed, the client refuses to connect again, and a write fails with IOException.
		assertFalse(client.connect());
		try {
			client.writePDU(pdu(1, "a", "b"));
			fail("closed client wrote");
		} catch (IOException expected) {
		}
	}

	@Test
	public void pduSurvivesBytesAndBack() {
		PDU pdu = new PDU(0x1234);
		pdu.addSegment("hello".getBytes());
		pdu.addSegment((byte) 9);
		// The PDU is rebuilt from its own encoded bytes, and segment indices start at 1.
		PDU read = new PDU(pdu.getData());
		assertEquals(0x1234, read.getCommand());
		assertEquals(2, read.getSegmentsCount());
		assertEquals("hello", new String(read.getSegment(1)));
		assertEquals(9, read.getSegmentByte(2));
		assertEquals(-1, read.getSegmentByte(2, 1));
		// The expected 6 is the five bytes of "hello" plus the one-byte segment.
		assertEquals(6, read.getLength());
	}

	@Test
	public void segmentRunningPastTheBodyIsCaughtAndEarlierSegmentsStay() {
		byte[] data = {0, 1, 0, 1, 'a', 0, 5, 'b'};
		PDU pdu = new PDU(data);
		// The test expects the parser to keep the first segment and drop the one that runs past
		// the end of the data, rather than failing the whole PDU.
		assertEquals(1, pdu.getSegmentsCount());
		assertEquals('a', pdu.getSegmentByte(1));
	}
}
