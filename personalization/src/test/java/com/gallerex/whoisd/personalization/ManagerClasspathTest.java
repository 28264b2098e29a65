/*
 * Checks the manager that getInstance() builds with no arguments from the classpath settings. The
 * test starts a stub server on fixed port 1200 and writes and reads one value through that
 * manager, so the classpath settings must lead to that port.
 */
package com.gallerex.whoisd.personalization;

import static org.junit.Assert.*;

import org.junit.Test;

import stub.pvss.PersonalizationServer;

/** Runs in a JVM of its own (reuseForks=false), since the manager is a process-wide singleton. */
public class ManagerClasspathTest {

	@Test
	public void managerReadsPersonalizationManagerPropertiesFromTheClasspath() throws Exception {
		PersonalizationServer server = new PersonalizationServer(1200);
		server.start();
		PersonalizationClientManager manager = PersonalizationClientManager.getInstance();
		try {
			// A value written through the "default" connection and read back through the "default"
			// pool shows that both are set up against the same stub server.
			manager.getClient("default").setProperty("manager", PersonalizationClientTest.intProperty("n", 4));
			PersonalizationClient pooled = manager.getClientFromPool("default");
			assertEquals(4, pooled.getProperty("manager", "n").getIntValue());
			pooled.close();
		} finally {
			// The manager is shut down before the server closes, so pooled connections are closed
			// while their peer is still there.
			manager.shutdown();
			server.close();
		}
	}
}
