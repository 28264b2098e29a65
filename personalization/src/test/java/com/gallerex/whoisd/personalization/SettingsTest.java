/*
 * Tests how settings are read: PersonalizationClient.init with and without a prefix,
 * PersonalizationConfig with its required keys and defaults, and TimePolicy.newInstance for each
 * policy name. Two checks go over the wire, so the class borrows PersonalizationClientTest's
 * server by calling its static start and stop, which also sets PersonalizationClientTest.port.
 * properties() turns alternating keys and values into a Properties object and is shared with
 * PoolTest and ManagerTest.
 */
package com.gallerex.whoisd.personalization;

import static org.junit.Assert.*;

import com.gallerex.whoisd.personalization.exceptions.ConfigurationFailedException;
import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;
import com.gallerex.whoisd.personalization.exceptions.TimePolicyCreationException;
import com.gallerex.whoisd.personalization.util.PersonalizationConfig;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
	/**
	 * The pattern matches the final_date strings below, and it is handed to newInstance to parse
	 * them.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@BeforeClass
	public static void startServer() throws Exception {
		PersonalizationClientTest.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		PersonalizationClientTest.stopServer();
	}

	static Properties properties(String... keysAndValues) {
		Properties properties = new Properties();
		// The arguments are read as key, value pairs. For example, ("a", "1", "b", "2") gives a=1
		// and b=2, while an odd count fails on the last key with an
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return properties;
	}

	@Test
	public void clientInitReadsItsSettingsUnderThePrefix() throws Exception {
		// The constructor gets a null host and zero values, and init then replaces them with the
		// settings found under "p.".
		PersonalizationClient client = new PersonalizationClient(null, 0, 0);
		client.init(properties("p.host", "localhost", "p.port", Integer.toString(PersonalizationClientTest.port),
				"p.login", "alice", "p.password", "secret"), "p");
		client.setProperty(Scope.OPERATOR, 77, PersonalizationClientTest.intProperty("init", 1));
		assertNotNull(PersonalizationClientTest.unknown().getProperty(Scope.OPERATOR, 77, "sp42.init"));

		client = new PersonalizationClient(null, 0, 0);
		// With no prefix given, init reads the "personalization." keys. Account "sr" with id 3 is
		// stored as "sr3.".
		client.init(properties("personalization.host", "localhost", "personalization.port",
				Integer.toString(PersonalizationClientTest.port), "personalization.account.type", "sr",
				"personalization.account.entity.id", "3"));
		client.setProperty(Scope.OPERATOR, 77, PersonalizationClientTest.intProperty("init", 2));
		assertEquals(2, PersonalizationClientTest.unknown().getProperty(Scope.OPERATOR, 77, "sr3.init").getIntValue());
	}

	@Test
	public void clientInitRejectsBadSettings() {
		// Each set fails init: one has no host, one has a login without a password, one has an
		// unknown account type XY, and one has an account type without an entity id.
		Properties[] bad = {properties("p.port", "1200"), properties("p.host", "h", "p.login", "alice"),
				properties("p.host", "h", "p.account.type", "XY", "p.account.entity.id", "1"),
				properties("p.host", "h", "p.account.type", "SP")};
		for (int i = 0; i < bad.length; i++) {
			try {
				new PersonalizationClient(null, 0, 0).init(bad[i], "p");
				fail(bad[i].toString());
			} catch (PersonalizationClientException expected) {
			}
		}
	}

	@Test
	public void configRequiresHostAndPortAndDefaultsTheRest() throws Exception {
		PersonalizationConfig config = new PersonalizationConfig(
				new ByteArrayInputStream("personalization.host=h\npersonalization.port=1200\n".getBytes()));
		assertEquals("h", config.getHost());
		assertEquals(1200, config.getPort());
		assertEquals(PersonalizationConfig.TIMEOUT_DEFAULT, config.getTimeout());
		assertEquals(PersonalizationConfig.POOL_CONTROLLER_INTERVAL_DEFAULT, config.getPoolControllerInterval());
		// This constructor takes the prefix first, the reverse of client.init's order.
		assertEquals(9, new PersonalizationConfig("c", properties("c.host", "h", "c.port", "1", "c.timeout", "9")).getTimeout());

		// Each set fails: one has no host, one has no port, and two have numbers that don't parse.
		Properties[] bad = {properties("c.port", "1"), properties("c.host", "h"),
				properties("c.host", "h", "c.port", "1", "c.timeout", "soon"),
				properties("c.host", "h", "c.port", "1", "c.pool.controller.interval", "x")};
		for (int i = 0; i < bad.length; i++) {
			try {
				new PersonalizationConfig("c", bad[i]);
				fail(bad[i].toString());
			} catch (ConfigurationFailedException expected) {
			}
		}
	}

	@Test
	public void timePoliciesAreMadeFromProperties() throws Exception {
		assertEquals(TimePolicy.INFINIT, TimePolicy.newInstance(new Properties()).byteValue());
		// The capitalised name "Infinit" is accepted, read under the prefix "t.".
		assertEquals(TimePolicy.INFINIT, TimePolicy.newInstance(properties("t.time_policy", "Infinit"), "t").byteValue());
		TimePolicy fixed = TimePolicy.newInstance(properties("time_policy", "fixed", "final_date", "2030-01-02 03:04"), FORMAT);
		assertEquals(TimePolicy.FIXED, fixed.byteValue());
		// finalDate is in seconds: the parsed time in milliseconds divided by 1000.
		assertEquals(FORMAT.parse("2030-01-02 03:04").getTime() / 1000, fixed.finalDate());
		// life_time is given in milliseconds, and 60000 ms gives a lifeTime of 60.
		assertEquals(60, TimePolicy.newInstance(properties("time_policy", "fixed", "life_time", "60000")).lifeTime());
		String[] names = {"access", "r_access", "w_access"};
		byte[] bytes = {TimePolicy.ACCESS, TimePolicy.R_ACCESS, TimePolicy.W_ACCESS};
		for (int i = 0; i < names.length; i++) {
			TimePolicy policy = TimePolicy.newInstance(properties("time_policy", names[i], "life_time", "30000"));
			assertEquals(bytes[i], policy.byteValue());
			assertEquals(30, policy.lifeTime());
		}
		TimePolicy access = TimePolicy.newInstance(
				properties("time_policy", "access", "life_time", "1000", "final_date", "2031-01-01 00:00"), FORMAT);
		assertEquals(FORMAT.parse("2031-01-01 00:00").getTime() / 1000, access.finalDate());
	}

	@Test
	public void timePolicyErrors() {
		// Each set must throw: fixed with neither key, a date that won't parse, a life_time that
		// won't parse, access without life_time, and an unknown policy name.
		Properties[] bad = {properties("time_policy", "fixed"), properties("time_policy", "fixed", "final_date", "never"),
				properties("time_policy", "fixed", "life_time", "long"), properties("time_policy", "access"),
				properties("time_policy", "weekly", "life_time", "1")};
		for (int i = 0; i < bad.length; i++) {
			try {
				TimePolicy.newInstance(bad[i], FORMAT);
				fail(bad[i].toString());
			} catch (TimePolicyCreationException expected) {
			}
		}
	}

	@Test
	public void policyIsReadBackWithTheProperty() throws Exception {
		PersonalizationClient client = PersonalizationClientTest.unknown();
		// The end is an hour ahead, so the stored property must not read back as expired.
		long finalDate = System.currentTimeMillis() + 3600000;
		client.setProperty("policy", new Property("fixed", 1, new FixedTimePolicy(new java.util.Date(finalDate))));
		client.setProperty("policy", new Property("access", 2, new WriteAccessTimePolicy(finalDate, 60000)));
		assertFalse(client.getProperty("policy", "fixed").isExpired());
		TimePolicy fixed = client.getProperty("policy", "fixed").getTimePolicy();
		assertEquals(TimePolicy.FIXED, fixed.byteValue());
		// The policy read back from the server keeps its type, and its final date is in seconds.
		assertEquals(finalDate / 1000, fixed.finalDate());
		TimePolicy access = client.getProperty("policy", "access").getTimePolicy();
		assertEquals(TimePolicy.W_ACCESS, access.byteValue());
		// The 60000 ms given to WriteAccessTimePolicy reads back as 60.
		assertEquals(60, access.lifeTime());
	}
}
