/*
 * Sends SAX parser warnings and errors to a log4j category, each as the parser message followed by
 * its line and column. With a category, warnings and recoverable errors are only logged and
 * parsing goes on. Without one, every callback throws a SAXException that wraps the parse
 * exception. Fatal errors are logged when a category exists and are always thrown.
 */
package com.gallerex.whoisd.util.xml;

import org.apache.log4j.Category;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Log4jErrorHandler implements ErrorHandler {

    /**
     * May be null, and then every report becomes a thrown exception instead of a log entry.
     */
    private Category category = null;

    public Log4jErrorHandler(Category category) {
        this.category = category;
    }

    public void warning(SAXParseException exception) throws SAXException {
        if (category == null) {
            throw new SAXException("Warning:", exception);
        } else {
            category.warn(exception.getMessage() + " Line #" +
                          exception.getLineNumber() + ", column #" +
                          exception.getColumnNumber() + ".", exception);
        }
    }

    public void error(SAXParseException exception) throws SAXException {
        if (category == null) {
            throw new SAXException("Error:", exception);
        } else {
            category.error(exception.getMessage() + " Line #" +
                           exception.getLineNumber() + ", column #" +
                           exception.getColumnNumber() + ".", exception);
        }
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        if (category != null) {
            category.fatal(exception.getMessage() + " Line #" +
                           exception.getLineNumber() + ", column #" +
                           exception.getColumnNumber() + ".", exception);
        }
        // Thrown even after logging, so a fatal error always ends the parse.
        throw new SAXException("Fatal error:", exception);
    }

}
