/*
 * Exercises PersonalizationClient against one stub server, shared by the class and listening on a
 * free port, that knows a single login. Tests cover connecting as unknown, by account and by
 * login, and the exception types for bad logins and server replies. They also cover each value
 * type, name prefixing by account, delete, increment, batches, pings and the background connection
 * control. The static server, port, unknown() and intProperty are also used by SettingsTest,
 * PoolTest and ManagerTest.
 */
package com.gallerex.whoisd.personalization;

import static org.junit.Assert.*;

import com.gallerex.whoisd.personalization.commands.PersonalizationDelCommand;
import com.gallerex.whoisd.personalization.commands.PersonalizationGetCommand;
import com.gallerex.whoisd.personalization.commands.PersonalizationSetCommand;
import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.pvss.PersonalizationServer;

public class PersonalizationClientTest {
	/**
	 * These are static so that SettingsTest can start and stop this server through startServer and
	 * stopServer and then reach it through port.
	 */
	static PersonalizationServer server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new PersonalizationServer(0, "alice:secret:SP:42");
		server.start();
		port = server.getPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	static PersonalizationClient unknown() {
		// Builds a client with neither a login nor an account, which is how the other tests read
		// names exactly as the server stored them.
		return new PersonalizationClient("localhost", port, 5);
	}

	static Property intProperty(String name, int value) {
		return new Property(name, value, new InfinitTimePolicy());
	}

	@Test
	public void connectsAsUnknownWithAccountCodeAndWithLogin() throws Exception {
		assertTrue(unknown().connect());
		// The account code is given in lower case here and is still accepted.
		assertTrue(new PersonalizationClient("localhost", port, 5, "sr", 7).connect());
		PersonalizationClient login = new PersonalizationClient("localhost", port, 5, "alice", "secret");
		assertTrue(login.connect());
		// the account from the auth reply: SP 42 prefixes another script's properties with "sp42."
		login.setProperty(2, 9, intProperty("logged", 1));
		assertNotNull(unknown().getProperty(2, 9, "sp42.logged"));
	}

	@Test
	public void wrongPasswordAndInvalidAccountFail() throws Exception {
		try {
			new PersonalizationClient("localhost", port, 5, "alice", "wrong").connect();
			fail("wrong password");
		} catch (PersonalizationClientException e) {
			assertEquals(PersonalizationClientException.BAD_RESPONSE, e.getType());
		}
		// Both bad accounts are rejected by the constructor itself, before any connect: "XX" is
		// not a known account type, and id 0 is refused for SP.
		for (Object[] account : new Object[][] {{"XX", 1}, {"SP", 0}}) {
			try {
				new PersonalizationClient("localhost", port, 5, (String) account[0], (Integer) account[1]);
				fail(Arrays.toString(account));
			} catch (PersonalizationClientException expected) {
			}
		}
	}

	/** A server for one client: it sends the given bytes, then waits for the client to close. */
	static ServerSocket sending(final byte[] bytes) throws Exception {
		final ServerSocket server = new ServerSocket(0);
		// If the try-with-resources closes the ServerSocket before any client arrives, accept
		// throws and the catch ends this thread.
		new Thread() {
			public void run() {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write(bytes);
					// Reading until end of stream keeps the socket open until the client hangs up,
					// so the client fails on the bytes it was sent and not on a dropped
					// connection.
					while (socket.getInputStream().read() >= 0) {
					}
				} catch (Exception e) {
					// client gone
				}
			}
		}.start();
		return server;
	}

	@Test
	public void busyServerGivesCodeOne() throws Exception {
		// The client is expected to report this two-byte greeting, in place of "OK", as
		// SERVER_BUSY.
		try (ServerSocket busy = sending("SB".getBytes())) {
			try {
				new PersonalizationClient("localhost", busy.getLocalPort(), 5).connect();
				fail("busy");
			} catch (PersonalizationClientException e) {
				assertEquals(PersonalizationClientException.SERVER_BUSY, e.getType());
			}
		}
	}

	@Test
	public void loginWithAnUnknownAccountTypeLeavesTheClientUnconnected() throws Exception {
		// greeting "OK", then the auth reply: length 10, code 1, account type 7, id 1
		byte[] reply = {'O', 'K', 0, 0, 0, 10, 1, 7, 0, 0, 0, 1};
		try (ServerSocket server = sending(reply)) {
			PersonalizationClient client = new PersonalizationClient("localhost", server.getLocalPort(), 5, "bob", "pw");
			try {
				client.connect();
				fail("unknown account type");
			} catch (PersonalizationClientException expected) {
			}
			// A reply that fails part-way through the login must not leave the client marked as
			// connected.
			assertFalse(client.isConnected());
		}
	}

	@Test
	public void eachTypeIsSetAndGotUnderStringAndIntKeys() throws Exception {
		PersonalizationClient client = unknown();
		Date date = new Date(1700000000000L);
		// The string value has a non-ASCII character, so the round trip also checks how text is
		// encoded.
		Property[] properties = {intProperty("i", -5), new Property("s", "héllo", new InfinitTimePolicy()),
				new Property("b", true, new InfinitTimePolicy()), new Property("d", date, new InfinitTimePolicy())};
		for (int i = 0; i < properties.length; i++) {
			// Each property is stored under the string key "script" and under SERVICE scope 3, and
			// both copies are read back and compared with valueEquals.
			client.setProperty("script", properties[i]);
			client.setProperty(Scope.SERVICE, 3, properties[i]);
			Property byString = client.getProperty("script", properties[i].getName());
			Property byInt = client.getProperty(Scope.SERVICE, 3, properties[i].getName());
			assertTrue(properties[i].getName(), properties[i].valueEquals(byString));
			assertTrue(properties[i].getName(), properties[i].valueEquals(byInt));
		}
		assertEquals("héllo", client.getProperty("script", "s").getStringValue());
		assertEquals(date, client.getProperty(Scope.SERVICE, 3, "d").getDateValue());
		// A missing name and a key that was never written both give null rather than an exception.
		assertNull(client.getProperty("script", "missing"));
		assertNull(client.getProperty("other", "i"));
	}

	@Test
	public void prefixRulesShowInWhatTheServerStored() throws Exception {
		PersonalizationClient sp = new PersonalizationClient("localhost", port, 5, "SP", 42);
		PersonalizationClient plain = unknown();
		// The SP 42 client writes five ways. An operator-scope name gets "sp42.". Its own provider
		// scope, 42, keeps the name bare. The extra arguments 4 and 7 give "sr7.". The true flag
		// keeps the name bare. A string key gets "sp42.".
		sp.setProperty(Scope.OPERATOR, 5, intProperty("other", 1));
		sp.setProperty(Scope.PROVIDER, 42, intProperty("own", 2));
		sp.setProperty(Scope.OPERATOR, 5, intProperty("assoc", 3), 4, 7);
		sp.setProperty(Scope.OPERATOR, 5, intProperty("glob", 4), true);
		sp.setProperty("key", intProperty("str", 5));
		assertEquals(1, plain.getProperty(Scope.OPERATOR, 5, "sp42.other").getIntValue());
		assertEquals(2, plain.getProperty(Scope.PROVIDER, 42, "own").getIntValue());
		assertEquals(3, plain.getProperty(Scope.OPERATOR, 5, "sr7.assoc").getIntValue());
		assertEquals(4, plain.getProperty(Scope.OPERATOR, 5, "glob").getIntValue());
		assertEquals(5, plain.getProperty("key", "sp42.str").getIntValue());
		// The writer reads with the bare name and gets the bare name back, so the prefix is added
		// when sending and removed when reading.
		assertEquals("other", sp.getProperty(Scope.OPERATOR, 5, "other").getName());
		assertEquals("assoc", sp.getProperty(Scope.OPERATOR, 5, "assoc", 4, 7).getName());
		try {
			// The global flag is refused for a client that has no account.
			plain.setProperty("key", intProperty("g", 1), true);
			fail("global property of an unknown client");
		} catch (PersonalizationClientException expected) {
		}
	}

	@Test
	public void deleteIsTrueThenFalse() throws Exception {
		PersonalizationClient client = unknown();
		client.setProperty("del", intProperty("x", 1));
		assertTrue(client.deleteProperty("del", "x"));
		// The second delete finds nothing, so it reports false instead of throwing.
		assertFalse(client.deleteProperty("del", "x"));
		assertNull(client.getProperty("del", "x"));
	}

	@Test
	public void incrementAddsAndMissingIsCodeNine() throws Exception {
		PersonalizationClient client = unknown();
		client.setProperty(Scope.OPERATOR, 1, intProperty("n", 10));
		// Incrementing 10 by 5 stores 15.
		client.incProperty(Scope.OPERATOR, 1, intProperty("n", 5));
		assertEquals(15, client.getProperty(Scope.OPERATOR, 1, "n").getIntValue());
		try {
			// Incrementing a property that doesn't exist fails with PROPERTY_NOT_FOUND.
			client.incProperty("inc", intProperty("missing", 1));
			fail("missing property");
		} catch (PersonalizationClientException e) {
			assertEquals(PersonalizationClientException.PROPERTY_NOT_FOUND, e.getType());
		}
	}

	@Test
	public void incrementModuloReturnsTheServersResult() throws Exception {
		PersonalizationClient client = unknown();
		client.setProperty("mod", intProperty("n", 8));
		// 8 plus 3 is 11, and 11 mod 5 is 1. The server's result is both returned and stored.
		assertEquals(1, client.incModProperty("mod", intProperty("n", 3), 5));
		assertEquals(1, client.getProperty("mod", "n").getIntValue());
		try {
			client.incModProperty("mod", intProperty("missing", 3), 5);
			fail("missing property");
		} catch (PersonalizationClientException e) {
			assertEquals(PersonalizationClientException.PROPERTY_NOT_FOUND, e.getType());
		}
	}

	@Test
	public void batchFillsEachCommandsResult() throws Exception {
		PersonalizationClient client = unknown();
		PersonalizationGetCommand get = new PersonalizationGetCommand("batch", "a");
		PersonalizationDelCommand del = new PersonalizationDelCommand("batch", "a");
		PersonalizationDelCommand delAgain = new PersonalizationDelCommand("batch", "a");
		// The commands run in list order, and each command object is given its own result. The get
		// sees the 7 set before it, the first delete succeeds, and the second finds nothing.
		client.batchCommands(Arrays.asList(new PersonalizationSetCommand("batch", intProperty("a", 7)), get, del, delAgain));
		assertEquals(7, get.getProperty().getIntValue());
		assertTrue(del.isSuccessful());
		assertFalse(delAgain.isSuccessful());
	}

	@Test
	public void checkConnectionPingsAndFailsWhenTheServerIsGone() throws Exception {
		// checkConnection on a client that never connected connects and pings, and returns true.
		assertTrue(unknown().checkConnection());
		int closedPort;
		// A port is reserved and then released, so nothing listens on it when checkConnection
		// tries it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			new PersonalizationClient("localhost", closedPort, 5).checkConnection();
			fail("no server");
		} catch (PersonalizationClientException e) {
			assertEquals(PersonalizationClientException.CONNECT_FAILED, e.getType());
		}
	}

	@Test(timeout = 5000)
	public void connectionControlPingsAnIdleConnection() throws Exception {
		PersonalizationClient client = unknown();
		// The interval is set before connect and before control is enabled, so the controller
		// starts with the short interval.
		client.setConnectionCheckInterval(100);
		client.connect();
		long before = client.getLastUsed();
		client.setConnectionControlEnabled(true);
		assertTrue(client.getConnectionControlEnabled());
		// The test itself makes no calls, so getLastUsed can only change through the controller's
		// ping. The 5000 ms timeout bounds this wait.
		while (client.getLastUsed() == before) {
			Thread.sleep(20);
		}
		client.setConnectionControlEnabled(false);
		assertFalse(client.getConnectionControlEnabled());
		// Turning control off stops the pings but leaves the connection open.
		assertTrue(client.isConnected());

		// enabled again: a new controller pings the idle connection again
		before = client.getLastUsed();
		client.setConnectionControlEnabled(true);
		assertTrue(client.getConnectionControlEnabled());
		while (client.getLastUsed() == before) {
			Thread.sleep(20);
		}
		client.setConnectionControlEnabled(false);
	}
}
