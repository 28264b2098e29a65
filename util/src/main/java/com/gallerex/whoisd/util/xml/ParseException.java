package com.gallerex.whoisd.util.xml;

/**
 * Thrown when an XML document can't be read or parsed.
 */
public class ParseException extends Exception {
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
