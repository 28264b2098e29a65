/*
 * Splits a string into fields, keeping delimiters as tokens so that empty fields between adjacent
 * delimiters can be reported. It also tracks how many characters have been consumed. For "a,,b"
 * with ",", successive calls return "a" (offset 2), "" (offset 3) and "b" (offset 4).
 */
package com.gallerex.whoisd.util;

import java.text.ParseException;
import java.util.StringTokenizer;

public class ParseTokenizer extends StringTokenizer {
    private int parseOffset = 0;
    private String delim;
    public ParseTokenizer(String str, String delim) {
        super(str, delim, true);
        this.delim = delim;
    }
    
    public int getParseOffset() {
        return parseOffset;
    }
    
    public String nextParseToken() throws ParseException {
        if (!hasMoreTokens()) throw new ParseException("No more tokens after "+parseOffset, parseOffset);
        String token = super.nextToken();
        parseOffset += token.length();
        // A token equals delim only if delim is that whole string, so a single-character delim
        // behaves as shown.
        if (token.equals(delim)) {
            token = "";
        } else {
            // Consumes the delimiter that follows a field, so the next call starts at the next
            // field.
            if (hasMoreTokens())
                parseOffset += super.nextToken().length();
        }
        return token;
    }
}
