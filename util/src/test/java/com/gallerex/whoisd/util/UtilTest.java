/*
 * Unit tests for the util helpers: the order in which ShutdownManager stops its services,
 * ParseTokenizer's tokens and offsets, ExtendedRandom's choice of range and its argument checks,
 * ExtendedMessageFormat's regex-filtered string arguments, and DebugConnection's logging over a
 * live in-memory H2 database. Each test builds its own objects, and the log test captures log4j
 * output in a StringWriter and searches the text.
 */
package com.gallerex.whoisd.util;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class UtilTest {

	@Test
	public void shutdownManagerStopsServicesLastRegisteredFirst() throws Exception {
		// Collects service names in the order stopService is called.
		final List stopped = new ArrayList();
		ShutdownManager manager = new ShutdownManager();
		for (int i = 1; i <= 3; i++) {
			final String name = "service" + i;
			manager.addThread(new ServiceThread() {
				public void startService() {
				}

				public void stopService() {
					stopped.add(name);
				}

				public String getName() {
					return name;
				}
			});
		}
		// the way Runtime.addShutdownHook runs it
		manager.start();
		// Joining with a timeout means that a manager which never finishes fails the assertion on
		// a partial list instead of hanging the run.
		manager.join(5000);
		assertEquals("[service3, service2, service1]", stopped.toString());
	}

	@Test
	public void parseTokenizerGivesEmptyFieldsAndOffsets() throws Exception {
		ParseTokenizer tokenizer = new ParseTokenizer("a,,b", ",");
		assertEquals("a", tokenizer.nextParseToken());
		// Each offset points just past the delimiter that ended the token. In "a,,b" the comma
		// after "a" sits at index 1, giving 2, the empty field ends at the comma at index 2,
		// giving 3, and "b" runs to the end, giving 4, the string's length.
		assertEquals(2, tokenizer.getParseOffset());
		assertEquals("", tokenizer.nextParseToken());
		assertEquals(3, tokenizer.getParseOffset());
		assertEquals("b", tokenizer.nextParseToken());
		assertEquals(4, tokenizer.getParseOffset());
		try {
			tokenizer.nextParseToken();
			fail("past the end");
		} catch (java.text.ParseException e) {
			// The error offset stays at the end of the input, 4.
			assertEquals(4, e.getErrorOffset());
		}
	}

	@Test
	public void extendedRandomPicksTheRangeByProbability() {
		// The last argument decides which range a draw comes from: 0 keeps every draw in [10, 20)
		// and 100 keeps every draw in [100, 200), with each upper bound excluded.
		ExtendedRandom onlyA = new ExtendedRandom(10, 20, 100, 200, 0);
		ExtendedRandom onlyB = new ExtendedRandom(10, 20, 100, 200, 100);
		for (int i = 0; i < 200; i++) {
			int a = onlyA.nextInt();
			assertTrue(a + " in a", a >= 10 && a < 20);
			int b = onlyB.nextInt();
			assertTrue(b + " in b", b >= 100 && b < 200);
		}
	}

	@Test
	public void extendedRandomRejectsBadBoundsAndProbability() {
		// Each row breaks one rule: the first range reversed, then the second range reversed, then
		// a negative lower bound.
		int[][] bad = {{20, 10, 0, 1}, {0, 1, 5, 4}, {-1, 1, 0, 1}};
		for (int i = 0; i < bad.length; i++) {
			try {
				new ExtendedRandom(bad[i][0], bad[i][1], bad[i][2], bad[i][3], 50);
				fail("bounds " + i);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// The per-call form checks the probability too, and 101 is over the 100 limit.
			new ExtendedRandom().nextInt(0, 10, 0, 10, 101);
			fail("p over 100");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void extendedMessageFormatAppliesTheStringRegex() {
		ExtendedMessageFormat format = new ExtendedMessageFormat("id {0,string,(\\d+)-.*} of {1}, n={2,number,integer}");
		// The string format applies the regex to the argument and prints the captured group, so
		// "42-abc" becomes 42, while {1} and the number format behave as in MessageFormat.
		assertEquals("id 42 of user, n=7", format.format(new Object[] {"42-abc", "user", Integer.valueOf(7)}));
	}

	@Test
	public void extendedMessageFormatRejectsNonMatchingArgumentAndBadRegex() {
		try {
			// "abc" has no leading digits followed by a dash, so the regex cannot match.
			ExtendedMessageFormat.format("{0,string,(\\d+)-.*}", new Object[] {"abc"});
			fail("argument does not match");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// The group is never closed, and this fails when the pattern is built, before anything
			// is formatted.
			new ExtendedMessageFormat("{0,string,(\\d+}");
			fail("regex does not compile");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void debugConnectionLogsSqlAndParametersAndWorksAsTheDriver() throws Exception {
		StringWriter log = new StringWriter();
		Category category = Category.getInstance(DebugConnection.class);
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		category.addAppender(appender);
		// DEBUG makes isDebugEnabled true in the statement wrapper. The "%m%n" layout writes the
		// bare messages, so the contains checks below match them exactly.
		category.setLevel(Level.DEBUG);
		Connection connection = new DebugConnection(DriverManager.getConnection("jdbc:h2:mem:debug"));
		try {
			connection.createStatement().execute("CREATE TABLE item (id INT, name VARCHAR(20))");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO item VALUES (?, ?)");
			insert.setInt(1, 5);
			insert.setString(2, "five");
			assertEquals(1, insert.executeUpdate());
			PreparedStatement select = connection.prepareStatement("SELECT name FROM item WHERE id = ?");
			select.setInt(1, 5);
			ResultSet rs = select.executeQuery();
			assertTrue(rs.next());
			assertEquals("five", rs.getString(1));
		} finally {
			connection.close();
			// Removed in finally so that logging from later tests does not go into this writer.
			category.removeAppender(appender);
		}
		String text = log.toString();
		assertTrue(text, text.contains("Preparing statement: INSERT INTO item VALUES (?, ?)"));
		assertTrue(text, text.contains("Parameter 1: 5"));
		assertTrue(text, text.contains("Parameter 2: five"));
		assertTrue(text, text.contains("Preparing statement: SELECT name FROM item WHERE id = ?"));
	}
}
