/*
 * Checks that the server answers: the request is the ping code alone, and the first reply byte
 * must be RESPONSE_OK.
 */
package com.gallerex.whoisd.personalization.commands;

import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class performs ping operations for personalization server.
 */
public class PersonalizationPingCommand extends PersonalizationCommand
{
    public PersonalizationPingCommand() {}

    public void writePacket(DataOutputStream out, boolean clientOfUnknownId, int callingSource, int callingSourceId)
            throws IOException
    {
        // write(int) sends only the low byte, giving a one-byte request, and the flush sends it at
        // once.
        out.write(PC_PING);
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    public void processResponse(DataInputStream in) throws PersonalizationClientException, IOException
    {
        byte respCode = in.readByte();
        if (respCode != RESPONSE_OK) {
            // Any other code, including the error and not-found codes, is reported as
            // BAD_RESPONSE.
            throw new PersonalizationClientException(PersonalizationClientException.BAD_RESPONSE,
                    "Unexpected response: " + respCode);
        }
    }
}
