/*
 * Exception for a failed time policy creation; both constructors go to the parent's message-only
 * forms, so getType returns -1.
 */
package com.gallerex.whoisd.personalization.exceptions;

@SuppressWarnings("serial")
public class TimePolicyCreationException extends PersonalizationClientException {
	public TimePolicyCreationException(final String message) {
		super(message);
	}

	public TimePolicyCreationException(final String message,
			final Throwable cause) {
		super(message, cause);
	}
}
