/*
 * Bundles a list of commands into one request and one response. writePacket sends the batch code,
 * a 16-bit count and then each command's own packet in list order. processResponse hands the same
 * stream to the commands in that same order, so each reads its own reply. The list must hold only
 * PersonalizationCommand objects and stay unchanged between the two calls.
 */
package com.gallerex.whoisd.personalization.commands;

import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class PersonalizationBatchCommand extends PersonalizationCommand
{
    private List commands;
    
    public PersonalizationBatchCommand(List commands)
    {
        super();
        this.commands = commands;
        this.isGlobal = false;
        this.associated = false;
    }
    
    public void writePacket(DataOutputStream out, boolean clientOfUnknownId, int callingSource, int callingSourceId) throws IOException, PersonalizationClientException
    {
    	out.writeByte(PC_BATCH);
        out.writeShort(commands.size());
    	for (int i = 0; i < commands.size(); ++i) {
    		PersonalizationCommand command = (PersonalizationCommand) commands.get(i);
            command.writePacket(out, clientOfUnknownId, callingSource, callingSourceId);
    	}
    }
    
    public void processResponse(DataInputStream in) throws PersonalizationClientException
    {
        try {
        	for (int i = 0; i < commands.size(); ++i) {
        		PersonalizationCommand command = (PersonalizationCommand) commands.get(i);
                command.processResponse(in);
        	}
        } catch (IOException e) {
            throw new PersonalizationClientException(PersonalizationClientException.READ_FAILED, e);
        } finally {
            // Closing runs whether or not every reply was read, and a failed close is also
            // reported as READ_FAILED.
            try {
                in.close();
            } catch (IOException e) {
                throw new PersonalizationClientException(PersonalizationClientException.READ_FAILED, e);
            }
        }
    }
    
}
