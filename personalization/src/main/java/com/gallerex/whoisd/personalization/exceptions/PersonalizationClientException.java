/*
 * Checked exception for the personalization client that carries an int type code next to its
 * message. The constructors that take a type but no message look up their text in the messages
 * table by that code. The message-only constructors set the type to -1, which callers can test
 * through getType.
 */
package com.gallerex.whoisd.personalization.exceptions;

@SuppressWarnings("serial")
public class PersonalizationClientException extends Exception {
	public static final int CONNECT_FAILED = 0;
	public static final int SERVER_BUSY = 1;
	public static final int UNKNOWN_RESPONSE = 2;
	public static final int SEND_FAILED = 3;
	public static final int READ_FAILED = 4;
	public static final int TIMEOUT = 5;
	public static final int NOT_CONNECTED = 6;
	public static final int BAD_RESPONSE = 7;
	public static final int SERVER_ERROR = 8;
	public static final int PROPERTY_NOT_FOUND = 9;
	public static final int INVALID_KEY = 10;
	public static final int INVALID_SCOPE = 11;
	public static final int POOL_EXCEPTION = 12;
	public static final int UNKNOWN = 13;

	/**
	 * Indexed by the type codes above, so the order of entries must match the constants 0 to 13.
	 */
	private static final String[] messages = new String[] {
			"Can't connect to PVSS server",
			"Server busy",
			"Unknown server response",
			"Send failed",
			"Read failed",
			"Read/write timeout",
			"Not connected",
			"Bad response",
			"Server error",
			"Property not found",
			"Invalid key",
			"Invalid scope",
			"Pool exception",
			"Unknown exception"
	};

	private int type;

	public PersonalizationClientException(final int type) {
		super(getMessage(type));
		this.type = type;
	}

	public PersonalizationClientException(final int type, final Throwable cause) {
		super(getMessage(type), cause);
		this.type = type;
	}

	public PersonalizationClientException(final int type, final String message) {
		super(message);
		this.type = type;
	}

	public PersonalizationClientException(final int type, final String message,
			final Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public PersonalizationClientException(final String message) {
		super(message);
		type = -1;
	}

	public PersonalizationClientException(final String message,
			final Throwable cause) {
		super(message, cause);
		type = -1;
	}

	public int getType() {
		return type;
	}

	private static String getMessage(final int type) {
		// Codes below zero or at or above UNKNOWN fall back to the last entry, so getMessage(-1)
		// or getMessage(20) both give "Unknown exception" instead of an index error.
		if (type < 0 || type >= UNKNOWN)
			return messages[UNKNOWN];
		return messages[type];
	}
}
