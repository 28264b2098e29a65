package com.gallerex.whoisd.sptp;

/**
 * Thrown when a PDU can't be parsed or processed.
 */
public class ProcessException extends Exception {
	public ProcessException(String message) {
		super(message);
	}
}
