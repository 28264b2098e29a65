/*
 * Wraps a W3C DOM document that is loaded from a URL string, a file or a stream, or started empty,
 * then queried and built through Tag wrappers and written back out as XML. All three loading paths
 * end in one stream parser that turns off external entities and reports diagnostics through a
 * log4j error handler. Configuration, I/O and SAX failures all surface as ParseException.
 */
package com.gallerex.whoisd.util.xml.parser;

import com.gallerex.whoisd.util.xml.Log4jErrorHandler;
import com.gallerex.whoisd.util.xml.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.apache.xalan.serialize.Serializer;
import org.apache.xalan.serialize.SerializerFactory;
import org.apache.xalan.templates.OutputProperties;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Document {

    private static final Category logger = Category.getInstance(Document.
            class);

    /**
     * The wrapped tree, used by every query, append and serialize call; it stays null if the
     * no-argument constructor cannot get a builder.
     */
    private org.w3c.dom.Document document;

    /**
     * A malformed URL is an IOException subclass, so it reaches the same ParseException as a
     * failed connection; the connection's content object is parsed as the input stream.
     */
    private static org.w3c.dom.Document parse(String urlName) throws
            ParseException {
        org.w3c.dom.Document doc = null;
        try {
            URL url = new URL(urlName);
            URLConnection con = url.openConnection();
            con.connect();
            InputStream is = (InputStream) con.getContent();
            doc = parse(is);
            logger.debug("Document " + urlName + " loaded");
        } catch (IOException e) {
            throw new ParseException("Parse error: can not get document from url " +
                                     urlName, e);
        }
        return doc;
    }

    /**
     * Only a missing file is translated here, because parse failures already arrive as
     * ParseException from the stream overload.
     */
    private static org.w3c.dom.Document parse(File file) throws ParseException {
        org.w3c.dom.Document doc = null;
        try {
            doc = parse(new FileInputStream(file));
            logger.debug("Document " + file.getName() + " loaded");
        } catch (FileNotFoundException e) {
            throw new ParseException("Parse error: file " + file.getName() +
                                     " not found!", e);
        }
        return doc;
    }

    private static org.w3c.dom.Document parse(InputStream is) throws
            ParseException {
        DocumentBuilderFactory fact = null;
        DocumentBuilder dbuilder = null;
        try {
            fact = DocumentBuilderFactory.newInstance();
            // do not resolve external entities of the parsed document
            fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            fact.setExpandEntityReferences(false);
            dbuilder = fact.newDocumentBuilder();
            // With a non-null category, warnings and recoverable errors are only logged and the
            // parse continues; fatal errors still abort it.
            dbuilder.setErrorHandler(new Log4jErrorHandler(logger));
        } catch (ParserConfigurationException e) {
            // Also reached when the factory does not recognise one of the entity features.
            logger.error("Init error: " + e, e);
            throw new ParseException("Parser init error: " + e, e);
        }

        try {
            return dbuilder.parse(is);
        } catch (SAXException e) {
            throw new ParseException("Parse error: " + e, e);
        } catch (IOException e) {
            throw new ParseException("Parse error: " + e, e);
        }
    }

    public Document(InputStream is) throws ParseException {
        document = parse(is);
    }

    public Document(File file) throws ParseException {
        document = parse(file);
    }

    public Document(String url) throws ParseException {
        document = parse(url);
    }

    /**
     * Builds an empty tree without parsing anything; a configuration failure is only logged, and
     * document is left null.
     */
    public Document() {
        DocumentBuilderFactory fact = null;
        DocumentBuilder dbuilder = null;
        try {
            fact = DocumentBuilderFactory.newInstance();
            dbuilder = fact.newDocumentBuilder();
            dbuilder.setErrorHandler(new Log4jErrorHandler(logger));
        } catch (ParserConfigurationException e) {
            logger.error("Init error: " + e, e);
            return;
        }
        document = dbuilder.newDocument();
    }

    public void serialize(StringBuffer sb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialize(out);
        // the serializer writes UTF-8, which is decoded before it is appended
        sb.append(out.toString("UTF-8"));
    }

    public void serialize(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            serialize(out);
        }
    }

    /**
     * Only the document element is written, so comments or processing instructions outside it are
     * left out; the output uses the default XML method properties.
     */
    public void serialize(OutputStream out) throws IOException {
        Serializer serializer = SerializerFactory.getSerializer(OutputProperties.
                getDefaultMethodProperties("xml"));
        serializer.setOutputStream(out);
        serializer.asDOMSerializer().serialize(document.getDocumentElement());
    }

    /**
     * Searches every depth in document order and returns the first exact name match, or null;
     * because of the name check a wildcard such as "*" finds nothing, since no element is named
     * "*".
     */
    public Tag getFirstTag(String tagName) {
        NodeList nodes = document.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                node.getNodeName().equals(tagName)) {
                return new Tag(node);
            }
        }
        return null;
    }

    /**
     * Elements without the attribute are skipped, and the value must match exactly: for <a
     * id="1"/><a id="2"/>, the query a, id, 2 returns the second element.
     */
    public Tag getFirstTag(String tagName, String attribute, String value) {
        NodeList nodes = document.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                node.getNodeName().equals(tagName) &&
                node.getAttributes().getNamedItem(attribute) != null &&
                node.getAttributes().getNamedItem(attribute).getNodeValue().equals(value)) {
                return new Tag(node);
            }
        }
        return null;
    }

    public List getTags(String tagName) {
        NodeList nodes = document.getElementsByTagName(tagName);
        List res = new ArrayList(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                node.getNodeName().equals(tagName)) {
                res.add(new Tag(node));
            }
        }
        return res;
    }

    /**
     * Looks only at the document node's own children, and DOM allows that node one element child,
     * so the list holds just the root or is empty.
     */
    public List getTags() {
        NodeList nodes = document.getChildNodes();
        List res = new ArrayList(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                res.add(new Tag(node));
            }
        }
        return res;
    }

    /**
     * The tag must come from this document, and the document must not have a root yet, because DOM
     * lets a document hold only one element child.
     */
    public void appendChild(Tag tag) {
        document.appendChild(tag.node);
    }

    public Tag appendChild(String tagName) {
        Tag child = createChild(tagName);
        appendChild(child);
        return child;

    }

    /**
     * The new element belongs to this document but stays detached until it is appended, so it does
     * not appear in queries or serialized output before then.
     */
    public Tag createChild(String tagName) {
        return new Tag(document.createElement(tagName));
    }

    /**
     * Uses the DOM implementation's own toString, which need not be XML text; serialize produces
     * the markup.
     */
    public String toString() {
        return document.getDocumentElement().toString();
    }
}
