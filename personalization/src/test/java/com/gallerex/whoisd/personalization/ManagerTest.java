/*
 * Checks a manager built from a Properties object. Connections are declared under
 * "connection.<name>.personalization.*" keys, and pools under "pool.<name>.*" keys, each pool
 * naming its connection. The test writes through identified connections, reads through plain and
 * pooled ones, and checks the failures for null, unknown and unusable names. After shutdown, the
 * pools refuse clients.
 */
package com.gallerex.whoisd.personalization;

import static org.junit.Assert.*;

import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.util.Properties;

import org.junit.Test;

import stub.pvss.PersonalizationServer;

/** Runs in a JVM of its own (reuseForks=false), since the manager is a process-wide singleton. */
public class ManagerTest {

	@Test
	public void managerFromPropertiesGivesNamedConnectionsAndPools() throws Exception {
		// The stub accepts alice/secret, and the sp42 prefixes asserted below show that this login
		// is given account SP 42.
		PersonalizationServer server = new PersonalizationServer(0, "alice:secret:SP:42");
		server.start();
		String port = Integer.toString(server.getPort());
		// There are three connection kinds: "login" uses a login and password, "account" uses
		// account type SR with id 7, and "plain" uses neither. The "orphan" pool names a
		// connection, "missing", that isn't declared.
		Properties config = SettingsTest.properties(
				"connection.login.personalization.host", "localhost", "connection.login.personalization.port", port,
				"connection.login.personalization.login", "alice", "connection.login.personalization.password", "secret",
				"connection.account.personalization.host", "localhost", "connection.account.personalization.port", port,
				"connection.account.personalization.account.type", "SR",
				"connection.account.personalization.account.entity.id", "7",
				"connection.plain.personalization.host", "localhost", "connection.plain.personalization.port", port,
				"pool.main.connection", "plain", "pool.main.size", "2", "pool.main.get.connection.check", "yes",
				"pool.main.fill.factor", "0.5",
				"pool.orphan.connection", "missing", "pool.orphan.size", "2", "pool.orphan.get.connection.check", "no",
				"pool.orphan.fill.factor", "0.5");
		try {
			// A resource that can't be found must throw, and the comment below records that no
			// half-built singleton is kept.
			PersonalizationClientManager.getInstance("missing.properties");
			fail("no such resource");
		} catch (PersonalizationClientException expected) {
		}
		// the failed call left no manager behind: this one is built from config
		PersonalizationClientManager manager = PersonalizationClientManager.getInstance(config);
		try {
			Property property = PersonalizationClientTest.intProperty("m", 1);
			// The same property, under operator scope 3, is written once per identity, so it is
			// stored under two different names.
			manager.getClient("login").setProperty(Scope.OPERATOR, 3, property);
			manager.getClient("account").setProperty(Scope.OPERATOR, 3, property);
			PersonalizationClient plain = manager.getClient("plain");
			// The plain client sees the raw stored names: the lower-case account code plus the id,
			// then a dot. SP 42 gives "sp42.m" and SR 7 gives "sr7.m".
			assertNotNull(plain.getProperty(Scope.OPERATOR, 3, "sp42.m"));
			assertNotNull(plain.getProperty(Scope.OPERATOR, 3, "sr7.m"));

			PersonalizationClient pooled = manager.getClientFromPool("main");
			assertTrue(pooled instanceof PooledPersonalizationClient);
			// The "main" pool is built on "plain", so it reads the raw name "sr7.m" and gets the
			// value 1 written above.
			assertEquals(1, pooled.getProperty(Scope.OPERATOR, 3, "sr7.m").getIntValue());
			pooled.close();

			// A pool whose connection is undeclared is not created at all, so hasPool is false and
			// getClientFromPool throws.
			assertFalse(manager.hasPool("orphan"));
			// A null name returns null, while an unknown name throws, as the loop and the try
			// below check.
			assertNull(manager.getClient(null));
			assertNull(manager.getClientFromPool(null));
			for (String name : new String[] {"unknown", "orphan"}) {
				try {
					manager.getClientFromPool(name);
					fail(name);
				} catch (PersonalizationClientException expected) {
				}
			}
			try {
				manager.getClient("unknown");
				fail("unknown connection");
			} catch (PersonalizationClientException expected) {
			}
		} finally {
			manager.shutdown();
			server.close();
		}
		// This runs after the server has closed. A pool that existed before shutdown must now fail
		// with POOL_EXCEPTION rather than open a connection.
		try {
			manager.getClientFromPool("main");
			fail("pools are shut down");
		} catch (PersonalizationClientException e) {
			assertEquals(PersonalizationClientException.POOL_EXCEPTION, e.getType());
		}
	}
}
