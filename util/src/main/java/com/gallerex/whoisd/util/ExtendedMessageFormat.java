/*
 * Extends java.text.MessageFormat with a "{n, string, regexp}" element that formats only part of
 * an argument. The constructor scans the pattern, compiles each such regexp keyed by its argument
 * index, and rewrites the element to a plain "{n}" for the wrapped MessageFormat. format then
 * matches each keyed argument's text against its regexp, replaces the argument with capture group
 * 1 in the caller's array, and delegates to MessageFormat.
 */
package com.gallerex.whoisd.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ExtendedMessageFormat implements Cloneable {
    private MessageFormat messageFormat;
    /**
     * Argument index (Integer) to compiled Pattern; clone passes this same map reference to the
     * copy.
     */
    private Map patterns = new HashMap();
    
    protected ExtendedMessageFormat(MessageFormat messageFormat, Map patterns) {
        this.messageFormat = messageFormat;
        this.patterns = patterns;
    }
    
    public ExtendedMessageFormat(String pattern) {
        this(pattern, Locale.getDefault());
    }
    
    public ExtendedMessageFormat(String pattern, Locale locale) {
        StringBuffer newPattern = new StringBuffer();
        int i = 0;
        int bi = -1; // subpattern begin index
        int ei = -1; // subpattern end index
        // A '{' or '}' preceded by a single quote counts as quoted text and is skipped while
        // searching for element bounds.
        while ((bi = pattern.indexOf('{', i)) != -1) {
            while ((bi > 0) && (pattern.charAt(bi-1) == '\'')) bi = pattern.indexOf('{', bi+1);
            if (bi == -1) break;
            newPattern.append(pattern.substring(i, bi));
            ei = pattern.indexOf('}', bi);
            while ((ei > 0) && (ei != pattern.length()-1) && (pattern.charAt(ei-1) == '\'')) ei = pattern.indexOf('}', ei+1);
            // A '{' with no closing '}' is not treated as an element, and scanning resumes after
            // it.
            if (ei == -1) {
                // brace without pair
                i = bi + 1;
                continue;
            }
            i = ei + 1;
            String subpatternString = pattern.substring(bi, ei+1);
            // Only elements whose second field is "string" (any case) followed by a third field
            // are rewritten; for example "{0,date,short}" is copied unchanged.
            if (!subpatternString.matches("\\{\\d+, *[sS][tT][rR][iI][nN][gG],.+?")) {
                newPattern.append(subpatternString);
                continue;
            }
            // Quoted braces inside the regexp are unquoted so Pattern sees literal braces.
            subpatternString = subpatternString.replaceAll("\\'\\{", "{");
            subpatternString = subpatternString.replaceAll("\\'\\}", "}");
            int c1 = subpatternString.indexOf(',');
            int subpatternIndex = Integer.parseInt(subpatternString.substring(1, c1).trim());
            int c2 = subpatternString.indexOf(',', c1+1);
            // For "{1, string, ([a-z]+)\..*}" this gives index 1 and regexp "([a-z]+)\..*" (the
            // text after the second comma, without the final '}', trimmed).
            String regexp = subpatternString.substring(c2+1, subpatternString.length()-1).trim();
            try {
                patterns.put(new Integer(subpatternIndex), Pattern.compile(regexp));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("Can not compile regexp in format pattern \""+pattern.substring(bi, ei+1)+"\": "+e);
            }
            
            // MessageFormat then formats the extracted group as an ordinary argument.
            newPattern.append("{").append(subpatternIndex).append("}");
        }
        newPattern.append(pattern.substring(i));
        pattern = newPattern.toString();
        messageFormat = new MessageFormat(pattern, locale);
    }
    
    /**
     * Keys at or beyond arguments.length are ignored. The whole text must match, so "(\w+)@.*"
     * turns "user@host" into "user". A regexp without a group, or a non-matching argument, raises
     * IllegalArgumentException, and a null argument fails on toString.
     */
    public String format(Object[] arguments) {
        Iterator it = patterns.keySet().iterator();
        while (it.hasNext()) {
            Integer key = (Integer)it.next();
            int i = key.intValue();
            if (i < arguments.length) {
                Matcher matcher = ((Pattern)patterns.get(key)).matcher(arguments[i].toString());
                if (matcher.matches()) {
                    try {
                        arguments[i] = matcher.group(1);
                    } catch (IndexOutOfBoundsException e) {
                        throw new IllegalArgumentException("Can not match format argument 1 ("+arguments[i].toString()+") to format regexp: "+e);
                    }
                } else {
                    throw new IllegalArgumentException("Format argument 1 ("+arguments[i].toString()+") is not matches to format regexp");
                }
            }
        }
        return messageFormat.format(arguments);
    }
    
    /**
     * Builds a fresh instance with the default locale on every call.
     */
    public static String format(String pattern, Object[] arguments) {
        return new ExtendedMessageFormat(pattern).format(arguments);
    }
    

    public Object clone() {
        return new ExtendedMessageFormat((MessageFormat)messageFormat.clone(), patterns);
    }
}
