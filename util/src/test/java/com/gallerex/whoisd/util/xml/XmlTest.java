/*
 * Tests for the XML helpers: Document parsing from a stream, a file and a URL string, looking tags
 * up and walking them, editing and serializing, building a document from tags taken from other
 * documents, and the parse error path. DtdsEntityResolver and Log4jErrorHandler are tested through
 * the JDK's DocumentBuilder. Most tests share the XML string. Files go in a JUnit TemporaryFolder
 * that is removed after each test, and log output is captured in a StringWriter through a log4j
 * appender.
 */
package com.gallerex.whoisd.util.xml;

import static org.junit.Assert.*;

import com.gallerex.whoisd.util.xml.parser.Document;
import com.gallerex.whoisd.util.xml.parser.Tag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlTest {
	/**
	 * A config root with three children in order: server "a" holding the text first, an empty
	 * client, and server "b" holding the text second plus an empty opt child.
	 */
	private static final String XML = "<config><server name=\"a\" port=\"1\">first</server>"
			+ "<client/><server name=\"b\">second<opt/></server></config>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File file = folder.newFile(name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file;
	}

	private static Document parse(String xml) throws ParseException {
		// getBytes uses the platform charset. Every string parsed here is ASCII, so the bytes are
		// the same under any usual charset.
		return new Document(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void documentsParseFromStreamFileAndUrl() throws Exception {
		File file = write("config.xml", XML);
		// The third form passes the file's URL as a string, the file: form of the same path.
		Document[] documents = {parse(XML), new Document(file), new Document(file.toURI().toURL().toString())};
		for (int i = 0; i < documents.length; i++) {
			// Server b also holds the opt child, yet its value is "second", so getValue gives only
			// the tag's text.
			assertEquals("second", documents[i].getFirstTag("server", "name", "b").getValue());
		}
	}

	@Test
	public void tagsAreLookedUpAndWalked() throws Exception {
		Document document = parse(XML);
		Tag first = document.getFirstTag("server");
		assertEquals("a", first.getAttributeValue("name"));
		assertNull(document.getFirstTag("server", "name", "c"));
		assertNull(document.getFirstTag("missing"));
		assertEquals(2, document.getTags("server").size());
		// Without a name, getTags lists the top-level tags, and the first of these is the root.
		Tag root = (Tag) document.getTags().get(0);
		assertEquals("config", root.getName());
		// Three counts the client tag too, while the named form counts only the two servers.
		assertEquals(3, root.getChildTags().size());
		assertEquals(2, root.getChildTags("server").size());
		// getNextTag moves to the next sibling whatever its name, while getNextSameTag skips ahead
		// to the next sibling with the same name. Both give null past the last sibling.
		assertEquals("client", first.getNextTag().getName());
		Tag second = first.getNextSameTag();
		assertEquals("b", second.getAttributeValue("name"));
		assertNull(second.getNextSameTag());
		assertNull(second.getNextTag());
		assertEquals(root, second.getParent());
		assertEquals("opt", second.getFirstChildTag("opt").getName());
		assertNull(first.getAttributeValue("missing"));
	}

	@Test
	public void tagsAreEditedAndSerialized() throws Exception {
		Document document = parse(XML);
		Tag first = document.getFirstTag("server");
		first.setAttributeValue("port", "2");
		first.getNextTag().remove();
		// The appended child lands after the existing text "first", as the expected output below
		// shows.
		Tag added = first.appendChild("added");
		added.setValue("text");
		// replaceTo puts the new tag where server b stood, and a tag with no content serializes as
		// <replaced/>.
		first.getNextSameTag().replaceTo(document.createChild("replaced"));
		StringBuffer sb = new StringBuffer();
		document.serialize(sb);
		String text = sb.toString();
		// Checked with contains, so the test does not depend on anything written before or after
		// the root element. The expected text also shows port changed in place, with name still
		// first.
		assertTrue(text, text.contains("<config><server name=\"a\" port=\"2\">first<added>text</added></server><replaced/></config>"));

		// the root element replaced by one of its own children
		Tag root = (Tag) document.getTags().get(0);
		// The root is replaced by one of its own descendants, leaving added as the only top-level
		// tag.
		root.replaceTo(document.getFirstTag("added"));
		assertEquals("added", ((Tag) document.getTags().get(0)).getName());
		// text that is not ASCII reaches the StringBuffer as it was
		document.getFirstTag("added").setValue(" h\u00e9llo");
		sb = new StringBuffer();
		document.serialize(sb);
		assertTrue(sb.toString(), sb.toString().contains("<added>text h\u00e9llo</added>"));
	}

	@Test
	public void newDocumentIsBuiltAcrossDocumentsAndSerializedToFileAndStream() throws Exception {
		Document document = new Document();
		Tag root = document.appendChild("root");
		Tag other = parse(XML).getFirstTag("server", "name", "b");
		// A tag from another parsed document is appended here, and the expected output shows it
		// arriving with its attribute and its child.
		root.appendChild(other);
		Tag placeholder = root.appendChild("placeholder");
		placeholder.replaceTo(parse("<x k=\"v\">y</x>").getFirstTag("x"));
		File file = folder.newFile("out.xml");
		document.serialize(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.serialize(out);
		String expected = "<root><server name=\"b\">second<opt/></server><x k=\"v\">y</x></root>";
		assertTrue(out.toString(), out.toString().contains(expected));
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains(expected));
		// Parsing the written file back shows that serialize(File) produced a complete document,
		// not just matching text.
		assertEquals("second", new Document(file).getFirstTag("server").getValue());
	}

	@Test(expected = ParseException.class)
	public void malformedDocumentGivesParseException() throws Exception {
		// <open> is never closed before </config>.
		parse("<config><open></config>");
	}

	@Test
	public void dtdsEntityResolverChecksItsFileAndResolvesEveryEntityToIt() throws Exception {
		// A blank name and a path that does not exist are both rejected by the constructor with
		// SAXException.
		for (String name : new String[] {" ", new File(folder.getRoot(), "none.dtd").getPath()}) {
			try {
				new DtdsEntityResolver(name);
				fail(name);
			} catch (SAXException expected) {
			}
		}
		File dtd = write("names.dtd", "<!ENTITY greeting \"hello\">");
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver(new DtdsEntityResolver(dtd.getPath()));
		org.w3c.dom.Document document = builder.parse(new ByteArrayInputStream(
				"<!DOCTYPE a SYSTEM \"http://example.invalid/a.dtd\"><a>&greeting;</a>".getBytes()));
		assertEquals("hello", document.getDocumentElement().getTextContent());
	}

	@Test
	public void log4jErrorHandlerLogsWithACategoryAndThrowsWithout() throws Exception {
		// a is declared EMPTY yet holds b. That is a validity error, reported only because the
		// factory validates, and the parser can go on after it.
		String invalid = "<!DOCTYPE a [<!ELEMENT a EMPTY>]><a><b/></a>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(true);
		DocumentBuilder builder = factory.newDocumentBuilder();

		// With no category, the handler rethrows the error as SAXException and the parse stops.
		builder.setErrorHandler(new Log4jErrorHandler(null));
		try {
			builder.parse(new ByteArrayInputStream(invalid.getBytes()));
			fail("error without a category");
		} catch (SAXException expected) {
		}
		try {
			new Log4jErrorHandler(null).warning(new SAXParseException("careful", null));
			fail("warning without a category");
		} catch (SAXException expected) {
		}

		StringWriter log = new StringWriter();
		Category category = Category.getInstance("xml.test");
		category.addAppender(new WriterAppender(new PatternLayout("%p %m%n"), log));
		Log4jErrorHandler handler = new Log4jErrorHandler(category);
		builder.setErrorHandler(handler);
		// With a category, the same error is logged at ERROR and the parse runs to the end and
		// returns the document.
		assertEquals("a", builder.parse(new ByteArrayInputStream(invalid.getBytes())).getDocumentElement().getNodeName());
		handler.warning(new SAXParseException("careful", null, null, 3, 7));
		assertTrue(log.toString(), log.toString().contains("ERROR "));
		// The handler appends the line and column to the warning's message in this form.
		assertTrue(log.toString(), log.toString().contains("WARN careful Line #3, column #7."));
		try {
			// An unclosed a is a fatal error. It is logged at FATAL and still thrown.
			builder.parse(new ByteArrayInputStream("<a>".getBytes()));
			fail("fatal error with a category");
		} catch (SAXException expected) {
			assertTrue(log.toString().contains("FATAL "));
		}
	}
}
