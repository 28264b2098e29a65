/*
 * Builds a request that sets one property and checks the server's one-byte reply. A caller builds
 * the command with either an int scope and key or a string key, optionally with a global flag or
 * an associated type and id, and all of these go to the parent. writePacket then writes a head
 * tagged PC_SET, serializes the property under a prefixed name and flushes. After that,
 * processResponse reads one status byte and throws unless it is RESPONSE_OK.
 */
package com.gallerex.whoisd.personalization.commands;

import com.gallerex.whoisd.personalization.Property;
import com.gallerex.whoisd.personalization.Scope;
import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Category;

public class PersonalizationSetCommand extends PersonalizationCommand {

	/**
	 * Property to send; it can be swapped through setProperty up to the moment writePacket reads
	 * it.
	 */
	private Property property;

	private static Category logger = Category
			.getInstance(PersonalizationSetCommand.class);

	public PersonalizationSetCommand(
			final int scope, final int ikey, final Property property) throws 
			PersonalizationClientException {
		super(scope, ikey);
		this.property = property;
	}

	public PersonalizationSetCommand(final String skey, final Property property) {
		super(skey);
		this.property = property;
	}

	public PersonalizationSetCommand(final int scope, final int ikey,
			final Property property, final boolean global)
			throws PersonalizationClientException {
		super(scope, ikey, global);
		this.property = property;
	}

	public PersonalizationSetCommand(final String skey,
			final Property property, final boolean global) {
		super(skey, global);
		this.property = property;
	}

	public PersonalizationSetCommand(
			final int scope, final int ikey, final Property property,
			final int associatedType, final int associatedId) throws 
			PersonalizationClientException {
		super(scope, ikey, associatedType, associatedId);
		this.property = property;
	}

	public PersonalizationSetCommand(
			final String skey, final Property property, final int associatedType,
			final int associatedId) throws PersonalizationClientException {
		super(skey, associatedType, associatedId);
		this.property = property;
	}

	/**
	 * @return Returns the property.
	 */
	public Property getProperty() {
		return property;
	}

	/**
	 * @param property
	 *            The property to set.
	 */
	public void setProperty(final Property property) {
		this.property = property;
	}

	public void writePacket(
			final DataOutputStream dos, 
			final boolean unknownClient, 
			final int accountType, 
			final int accountId) throws IOException, PersonalizationClientException {
		// scope 1 is addressed by string key, others by int key
		if ( scope == Scope.ABONENT ) {
			fillHead(dos, PC_SET, scope, skey);
		} else {
			fillHead(dos, PC_SET, scope, ikey);
		}
		
		// The prefix comes from the client flag, the account and the property name, and the name
		// on the wire is that prefix followed by the property's own name.
		String prefix = prefix(unknownClient, accountType, accountId, property.getName());
		property.serialize(dos, prefix + property.getName());
		// Flushing pushes the whole request out of any buffer before the caller blocks in
		// processResponse waiting for the reply.
		dos.flush();
	}

	public void processResponse(DataInputStream dis) throws PersonalizationClientException, IOException {
		byte[] resp = new byte[1];
		int length;
		
		// With a one-byte array, read blocks until it gets a byte or reaches end of stream, so a
		// length below 1 means the server closed the connection without answering.
		length = dis.read(resp);
		if ( length < 1 ) {
			throw new PersonalizationClientException(
					PersonalizationClientException.BAD_RESPONSE, 
					"Unexpected response length: " + (resp.length + 4)
				);
		}
		
		// Any status other than RESPONSE_OK is reported as BAD_RESPONSE, and the received byte is
		// put in the message.
		if ( resp[0] != RESPONSE_OK ) {
			throw new PersonalizationClientException(
					PersonalizationClientException.BAD_RESPONSE, 
					"Unexpected response: " + resp[0]
				);
		}
	}

}
