/*
 * Tests PersonalizationClientPool against a stub server that is started anew for each test, on a
 * free port and with one known login. Each test builds a pool, either named through getInstance or
 * directly with the constructor, from settings under the "personalization." prefix. The tests
 * cover reuse after close, waiting and timing out for a client, replacing a dead connection,
 * trimming idle clients, login and account settings, shutdown, and the classpath default.
 */
package com.gallerex.whoisd.personalization;

import static org.junit.Assert.*;

import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.pvss.PersonalizationServer;

public class PoolTest {
	private PersonalizationServer server;
	private int port;
	/**
	 * Holds the pool under test so that each test can reach the pool it built.
	 */
	private PersonalizationClientPool pool;

	@Before
	public void startServer() throws Exception {
		server = new PersonalizationServer(0, "alice:secret:SP:42");
		server.start();
		port = server.getPort();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Host and port are set after the given pairs, so they always point at this test's server
	 * whatever the caller passes.
	 */
	private Properties config(String... keysAndValues) {
		Properties config = SettingsTest.properties(keysAndValues);
		config.setProperty("personalization.host", "localhost");
		config.setProperty("personalization.port", Integer.toString(port));
		return config;
	}

	private PersonalizationClient plain() {
		return new PersonalizationClient("localhost", port, 5);
	}

	@Test
	public void pooledClientWorksAndCloseReturnsItToThePool() throws Exception {
		pool = PersonalizationClientPool.getInstance("named", config());
		// A second getInstance with only the name returns the pool registered by the first call.
		assertSame(pool, PersonalizationClientPool.getInstance("named"));
		PersonalizationClient client = pool.getClient();
		client.setProperty("pool", PersonalizationClientTest.intProperty("n", 3));
		assertEquals(3, client.getProperty("pool", "n").getIntValue());
		client.close();
		// close hands the client back to the pool, and the next getClient gives out that same
		// object.
		assertSame(client, pool.getClient());
	}

	@Test
	public void waiterGetsAReturnedClientAndTimesOutWithoutOne() throws Exception {
		// the minimum is left at its default of five, and held to the maximum of one
		pool = new PersonalizationClientPool(config("personalization.max.connections", "1",
				"personalization.max.client.connect.time", "1"));
		// This takes the pool's only client. The thread returns it after 200 ms, while the main
		// thread is already blocked in getClient below.
		final PersonalizationClient client = pool.getClient();
		new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
					client.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
		assertSame(client, pool.getClient());
		// Now no one returns the client, so getClient waits out max.client.connect.time. The test
		// checks for at least 900 ms, which allows 100 ms of slack on a setting of 1.
		long start = System.currentTimeMillis();
		try {
			pool.getClient();
			fail("all clients are busy");
		} catch (PersonalizationClientException e) {
			assertEquals(PersonalizationClientException.POOL_EXCEPTION, e.getType());
			assertTrue(System.currentTimeMillis() - start >= 900);
		}
	}

	@Test
	public void brokenConnectionIsReplacedWhenConnectionsAreChecked() throws Exception {
		pool = new PersonalizationClientPool(config("personalization.max.connections", "1",
				"personalization.min.connections", "1", "personalization.check.connections", "true",
				"personalization.max.client.connect.time", "3"));
		PersonalizationClient broken = pool.getClient();
		// The client goes back to the pool before the server closes, so the idle connection is
		// dead when it is next handed out.
		broken.close();
		server.close();
		// the server is back while the pool waits between its checks
		Thread restart = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
					// The replacement stub uses the same port but has no login records.
					server = new PersonalizationServer(port);
					server.start();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		restart.start();
		// With check.connections on, the pool tests the dead connection and must wait, within the
		// 3 allowed by max.client.connect.time, for the restarted server, then give out a new
		// client.
		PersonalizationClient client = pool.getClient();
		restart.join();
		assertNotSame(broken, client);
		// The broken client is closed, not handed out again.
		assertFalse(broken.isConnected());
		client.setProperty("pool", PersonalizationClientTest.intProperty("fresh", 1));
		assertNotNull(client.getProperty("pool", "fresh"));
	}

	@Test
	public void controllerClosesIdleClientsDownToTheMinimum() throws Exception {
		pool = new PersonalizationClientPool(config("personalization.max.connections", "3",
				"personalization.min.connections", "1", "personalization.max.idle.time", "1",
				"personalization.pool.controller.interval", "2"));
		// Three clients reach the maximum, and all are then returned and left idle.
		PersonalizationClient[] clients = {pool.getClient(), pool.getClient(), pool.getClient()};
		for (int i = 0; i < clients.length; i++) {
			clients[i].close();
		}
		// idle time 1 and controller interval 2 should trim the pool within a few seconds, and the
		// loop polls for at most 8000 ms.
		long deadline = System.currentTimeMillis() + 8000;
		while ((clients[0].isConnected() || clients[1].isConnected()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertFalse(clients[0].isConnected());
		assertFalse(clients[1].isConnected());
		// The pool keeps the minimum of one, here the last client returned, and gives that client
		// out next.
		assertTrue(clients[2].isConnected());
		assertSame(clients[2], pool.getClient());
	}

	@Test
	public void clientsLogInOrUseTheConfiguredAccount() throws Exception {
		pool = new PersonalizationClientPool(config("personalization.login", "alice", "personalization.password", "secret"));
		PersonalizationClient client = pool.getClient();
		client.setProperty(Scope.OPERATOR, 1, PersonalizationClientTest.intProperty("login", 1));
		// The pool's login client writes with the "sp42." prefix, so the login settings reached
		// the clients it created.
		assertNotNull(plain().getProperty(Scope.OPERATOR, 1, "sp42.login"));
		client.close();
		// The first pool is shut down before the field is reused for the account pool.
		pool.shutdown();
		pool = new PersonalizationClientPool(config("personalization.account.type", "OP",
				"personalization.account.entity.id", "9"));
		pool.getClient().setProperty(Scope.OPERATOR, 1, PersonalizationClientTest.intProperty("account", 2));
		// Account type OP with id 9 shows up as the lower-case prefix "op9.".
		assertNotNull(plain().getProperty(Scope.OPERATOR, 1, "op9.account"));
	}

	@Test
	public void shutdownClosesTheClientsAndLaterGetClientFails() throws Exception {
		pool = new PersonalizationClientPool(config());
		PersonalizationClient client = pool.getClient();
		client.close();
		pool.shutdown();
		// Shutdown closes the idle clients as well as refusing new requests.
		assertFalse(client.isConnected());
		try {
			pool.getClient();
			fail("pool is shut down");
		} catch (PersonalizationClientException e) {
			assertEquals(PersonalizationClientException.POOL_EXCEPTION, e.getType());
		}
	}

	@Test
	public void defaultPoolReadsPersonalizationPropertiesFromTheClasspath() throws Exception {
		// The stub is started on fixed port 1200, the only server this test offers to the
		// classpath settings.
		PersonalizationServer standard = new PersonalizationServer(1200);
		standard.start();
		try {
			PersonalizationClient client = PersonalizationClientPool.getInstance().getClient();
			client.setProperty("classpath", PersonalizationClientTest.intProperty("n", 1));
			assertEquals(1, client.getProperty("classpath", "n").getIntValue());
			client.close();
			PersonalizationClientPool.getInstance().shutdown();
		} finally {
			standard.close();
		}
	}
}
