/*
 * Maps the four scope codes 1 to 4 to names and back, with INVALID (5) as the catch-all for
 * anything out of range.
 */
package com.gallerex.whoisd.personalization;

public final class Scope {
    
    public static final int ABONENT = 1;
    public static final int OPERATOR = 2;
    public static final int PROVIDER = 3;
    public static final int SERVICE = 4;
    public static final int INVALID = 5;

    public static final String[] scopes = {null,
        "ABONENT", "OPERATOR", "PROVIDER", "SERVICE",
        "[INVALID SCOPE]: "
    };

    /**
     * Out-of-range codes get the number appended, so toString(7) gives "[INVALID SCOPE]: 7".
     */
    public final static String toString(int scope) {
        if (scope <= 0 || scope >= INVALID)
            return scopes[INVALID] + scope;
        return scopes[scope];
    }
    
    public final static boolean checkScope(int scope) {
        if (scope <= 0 || scope >= INVALID)
            return false;
        return true;
    }
    
    /**
     * Starts at 1 to skip the null slot; unmatched text returns INVALID.
     */
    public static final int parseScope(String text) {
        for (int i = 1; i < scopes.length; ++i)
            if (scopes[i].equalsIgnoreCase(text))
                return i;
        return INVALID;
    }

}
