/*
 * Signals configuration that is missing or can't be read; it carries a message, optionally with a
 * cause, and is a kind of PersonalizationClientException.
 */
package com.gallerex.whoisd.personalization.exceptions;

@SuppressWarnings("serial")
public class ConfigurationFailedException extends PersonalizationClientException {
	public ConfigurationFailedException(final String message) {
		super(message);
	}

	public ConfigurationFailedException(final String message,
			final Throwable cause) {
		super(message, cause);
	}
}
