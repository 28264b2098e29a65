package com.gallerex.whoisd.personalization.commands;

import com.gallerex.whoisd.personalization.Property;
import com.gallerex.whoisd.personalization.Scope;
import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * This class performs queries to personalization server to find properties. With this class you can retrieve one or
 * another property from currently active session with personalization server.
 */
public class PersonalizationGetCommand extends PersonalizationCommand
{
    private static Category logger = Category.getInstance(PersonalizationGetCommand.class);

    private String name;
    private Property property;
    private String prefix = "";

    /**
     * Builds command to get property from currently active session and script specified with this constructor's
     * parameters.
     * 
     * @param scope scope index
     * @param ikey identifier of script in scope specified with scope index
     * @param name name of property to be taken
     */
    public PersonalizationGetCommand(int scope, int ikey, String name) throws PersonalizationClientException
    {
        // Throws for scope 1 or for a scope that fails Scope.checkScope.
        super(scope, ikey);
        this.name = name;
    }

    /**
     * Builds command to get property from currently active session and script specified with this constructor's
     * parameters.
     * 
     * @param skey identifier of script in which to search this property
     * @param name name of property to be taken
     */
    public PersonalizationGetCommand(String skey, String name)
    {
        super(skey);
        this.name = name;
    }

    /**
     * Builds command to get property from currently active session and script specified with this constructor's
     * parameters.
     * 
     * @param scope scope index
     * @param ikey identifier of script in scope specified with scope index
     * @param name name of property to be taken
     * @param global global property or not
     */
    public PersonalizationGetCommand(int scope, int ikey, String name, boolean global)
            throws PersonalizationClientException
    {
        super(scope, ikey, global);
        this.name = name;
    }

    /**
     * Builds command to get property from currently active session and script specified with this constructor's
     * parameters.
     * 
     * @param skey identifier of script in which to search this property
     * @param name name of property to be taken
     * @param global global property or not
     */
    public PersonalizationGetCommand(String skey, String name, boolean global)
    {
        super(skey, global);
        this.name = name;
    }

    /**
     * Builds command to get associated property from currently active session and script specified with this
     * constructor's parameters.
     * 
     * @param scope scope index
     * @param ikey identifier of script in scope specified with scope index
     * @param name name of property to be taken
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider)
     * @param associatedId is positive integer
     */
    public PersonalizationGetCommand(int scope, int ikey, String name, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        super(scope, ikey, associatedType, associatedId);
        this.name = name;
    }

    /**
     * Builds command to get associated property from currently active session and script specified with this
     * constructor's parameters.
     * 
     * @param skey identifier of script in which to search this property
     * @param name name of property to be taken
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider)
     * @param associatedId is positive integer
     */
    public PersonalizationGetCommand(String skey, String name, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        super(skey, associatedType, associatedId);
        this.name = name;
    }

    /**
     * The prefix is kept in a field because processResponse strips it from the returned name, so
     * writePacket must run first on the same object.
     */
    public void writePacket(DataOutputStream out, boolean clientOfUnknownId, int callingSource, int callingSourceId)
            throws IOException, PersonalizationClientException
    {
        if (this.scope == Scope.ABONENT) {
            super.fillHead(out, PC_GET, this.scope, this.skey);
        } else {
            super.fillHead(out, PC_GET, this.scope, this.ikey);
        }
        this.prefix = prefix(clientOfUnknownId, callingSource, callingSourceId, name);
        out.writeShort((this.prefix + this.name).length());
        out.writeBytes(this.prefix + this.name);
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    public void processResponse(DataInputStream in) throws PersonalizationClientException, IOException
    {
        byte respCode = in.readByte();
        // Not found is not an error: getProperty() then returns null.
        if (respCode == RESPONSE_PROPERTY_NOT_FOUND) {
            this.property = null;
            return;
        }
        if (respCode == RESPONSE_OK) {
            // At least five bytes must already be buffered after the response code; available()
            // counts only bytes readable without blocking.
            int length = in.available();
            if (length < 1 + 4) {
                throw new PersonalizationClientException(PersonalizationClientException.BAD_RESPONSE,
                        "Unexpected response length: " + (length + 4));
            }
            property = new Property();
            try {
                property.deserialize(in);
                delPrefix();
            } catch (IOException e) {
                throw new PersonalizationClientException(PersonalizationClientException.READ_FAILED, e);
            }
        } else {
            throw new PersonalizationClientException(PersonalizationClientException.BAD_RESPONSE,
                    "Unexpected response: " + respCode);
        }
    }

    /**
     * Example: prefix "sr7." and returned name "sr7.count" give "count"; a name without that
     * prefix, or an empty prefix, leaves the name as it is.
     */
    private void delPrefix()
    {
        if (!this.prefix.equals("")) {
            if (property.getName().startsWith(prefix)) {
                property.setName(property.getName().substring(this.prefix.length()));
            }
        }
    }

    /**
     * Returns property received from server.
     * 
     * @return property received from server
     */
    public Property getProperty()
    {
        return this.property;
    }
}
