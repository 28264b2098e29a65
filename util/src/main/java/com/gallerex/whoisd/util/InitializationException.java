package com.gallerex.whoisd.util;

/**
 * Thrown when a service can't be set up from its configuration. Unchecked, so callers such as
 * TestApp need neither catch nor throws.
 */
public class InitializationException extends RuntimeException {
    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(Throwable cause) {
        super(cause);
    }
}
