package com.gallerex.whoisd.personalization.commands;

import com.gallerex.whoisd.personalization.Scope;
import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * This class performs removal requests to personalization server. With this class one or another property can be
 * removed from opened session, and you can check status of each removal if it was successful.
 */
public class PersonalizationDelCommand extends PersonalizationCommand
{
    private static Category logger = Category.getInstance(PersonalizationDelCommand.class);

    private String name;
    private boolean successful;

    /**
     * Creates command to remove a property with specified name from script of specified scope and id.
     * 
     * @param scope scope index to which property to be removed belongs
     * @param ikey script identifier
     * @param name name of property to be removed
     */
    public PersonalizationDelCommand(int scope, int ikey, String name) throws PersonalizationClientException
    {
        // Throws for scope 1 or for a scope that fails Scope.checkScope.
        super(scope, ikey);
        this.name = name;
    }

    /**
     * Creates command to remove a property with specified name from script of specified scope and id.
     * 
     * @param skey script identifier
     * @param name name of property to be removed
     */
    public PersonalizationDelCommand(String skey, String name)
    {
        // String keys always get scope 1, so this constructor never throws.
        super(skey);
        this.name = name;
    }

    /**
     * Creates command to remove a property with specified name from script of specified scope and id.
     * 
     * @param scope index of scope to which the property to be removed belongs
     * @param ikey id of this scope
     * @param name name of property to be removed
     * @param global global property or not
     */
    public PersonalizationDelCommand(int scope, int ikey, String name, boolean global)
            throws PersonalizationClientException
    {
        super(scope, ikey, global);
        this.name = name;
    }

    /**
     * Creates command to remove a property with specified name from script of specified scope and id.
     * 
     * @param skey scope to which the property to be removed belongs
     * @param name name of property to be removed
     * @param global global property or not
     */
    public PersonalizationDelCommand(String skey, String name, boolean global)
    {
        super(skey, global);
        this.name = name;
    }

    /**
     * Creates command to remove a property with specified name from script of specified scope and id. Global properties
     * are not associated and thus this constructor builds "non-global" properties only.
     * 
     * @param scope index of scope to which the property to be removed belongs
     * @param ikey id of this scope
     * @param name name of property to be removed
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider)
     * @param associatedId is positive integer
     */
    public PersonalizationDelCommand(int scope, int ikey, String name, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        // Rejects associated types outside 2 to 4 and ids below 1.
        super(scope, ikey, associatedType, associatedId);
        this.name = name;
    }

    /**
     * Creates command to remove a property with specified name from script of specified scope and id. Global properties
     * are not associated and thus this constructor builds "non-global" properties only.
     * 
     * @param skey scope to which the property to be removed belongs
     * @param name name of property to be removed
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider)
     * @param associatedId is positive integer
     */
    public PersonalizationDelCommand(String skey, String name, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        super(skey, associatedType, associatedId);
        this.name = name;
    }

    /**
     * Packet: head, then the name with any prefix, as a 16-bit length and its bytes; flushed so
     * the request leaves the buffer before the reply is read.
     */
    public void writePacket(DataOutputStream out, boolean clientOfUnknownId, int callingSource, int callingSourceId)
            throws IOException, PersonalizationClientException
    {
        if (this.scope == Scope.ABONENT) {
            super.fillHead(out, PC_DEL, this.scope, this.skey);
        } else {
            super.fillHead(out, PC_DEL, this.scope, this.ikey);
        }
        String prefix = this.prefix(clientOfUnknownId, callingSource, callingSourceId, name);
        out.writeShort((prefix + this.name).length());
        out.writeBytes(prefix + this.name);
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    public void processResponse(DataInputStream in) throws PersonalizationClientException, IOException
    {
        byte respCode = in.readByte();
        // A missing property is a normal outcome for removal; any code other than OK or not found
        // raises code 7.
        if (respCode != RESPONSE_OK && respCode != RESPONSE_PROPERTY_NOT_FOUND) {
            throw new PersonalizationClientException(PersonalizationClientException.BAD_RESPONSE,
                    "Unexpected response: " + respCode);
        }
        // isSuccessful stays false until a reply has been processed.
        if (respCode != RESPONSE_PROPERTY_NOT_FOUND) {
            successful = true;
        } else {
            successful = false;
        }
    }

    /**
     * Returns true if the property to remove has been successfully removed.
     */
    public boolean isSuccessful()
    {
        return this.successful;
    }
}
