package com.gallerex.whoisd.personalization.commands;

import com.gallerex.whoisd.personalization.Property;
import com.gallerex.whoisd.personalization.Scope;
import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * This class performs increment requests to perlonalization server. You can increase value of one or another property
 * in personalization server by means of objects of this class.
 */
public class PersonalizationIncCommand extends PersonalizationCommand
{
    private static Category logger = Category.getInstance(PersonalizationIncCommand.class);

    private Property property;

    /**
     * Creates command to increment value of a property from script of specified scope and id by value of specified
     * property instance. Old value of property from personalization server must be numeric.
     * 
     * @param scope scope index to which this property belongs
     * @param ikey id of script to which this property belongs
     * @param property the property instance to take properties name and delta from, increment will be performed as name
     *        of this property specifies on server and by number in value of this property object
     */
    public PersonalizationIncCommand(int scope, int ikey, Property property) throws PersonalizationClientException
    {
        // Throws for scope 1 or for a scope that fails Scope.checkScope.
        super(scope, ikey);
        this.property = property;
    }

    /**
     * Creates command to increment value of a property from script of specified scope and name by value of specified
     * property instance. Old value of property from personalization server must be numeric.
     * 
     * @param skey name of script to which this property belongs
     * @param property the property instance to take properties name and delta from, increment will be performed as name
     *        of this property specifies on server and by number in value of this property object
     */
    public PersonalizationIncCommand(String skey, Property property)
    {
        // String keys always get scope 1, so this constructor never throws.
        super(skey);
        this.property = property;
    }

    /**
     * Creates command to increment value of a property from script of specified scope and id by value of specified
     * property instance. Old value of property from personalization server must be numeric.
     * 
     * @param scope scope index to which this property belongs
     * @param ikey id of script to which this property belongs
     * @param property the property instance to take properties name and delta from, increment will be performed as name
     *        of this property specifies on server and by number in value of this property object
     * @param global global property or not
     */
    public PersonalizationIncCommand(int scope, int ikey, Property property, boolean global)
            throws PersonalizationClientException
    {
        // Whatever global is passed, isGlobal() becomes true, so no prefix is added and a client
        // of unknown id is refused.
        super(scope, ikey, global);
        this.property = property;
    }

    /**
     * Creates command to increment value of a property from script of specified scope and id by value of specified
     * property instance. Old value on server must be numeric.
     * 
     * @param skey scope to which this property belongs
     * @param property the property instance to take properties name and delta from, increment will be performed as name
     *        of this property specifies on server and by number in value of this property object
     * @param global global property or not
     */
    public PersonalizationIncCommand(String skey, Property property, boolean global)
    {
        super(skey, global);
        this.property = property;
    }

    /**
     * Creates command to increment value of a property from script of specified scope and id by value of specified
     * property instance. Old value of property from personalization server must be numeric. Global properties are not
     * associated and thus this constructor builds "non-global" properties only.
     * 
     * @param scope index of scope to which this property belongs
     * @param ikey id of this scope
     * @param property the property instance to take properties name and delta from, increment will be performed as name
     *        of this property specifies on server and by number in value of this property object
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider)
     * @param associatedId is positive integer
     */
    public PersonalizationIncCommand(int scope, int ikey, Property property, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        // Rejects associated types outside 2 to 4 and ids below 1; the prefix is then built from
        // the associated type and id.
        super(scope, ikey, associatedType, associatedId);
        this.property = property;
    }

    /**
     * Creates command to increment value of a property from script of specified scope and id by value of specified
     * property instance. Old value of property from personalization server must be numeric. Global properties are not
     * associated and thus this constructor builds "non-global" properties only.
     * 
     * @param skey scope to which this property belongs
     * @param property the property instance to take properties name and delta from, increment will be performed as name
     *        of this property specifies on server and by number in value of this property object
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider)
     * @param associatedId is positive integer
     */
    public PersonalizationIncCommand(String skey, Property property, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        super(skey, associatedType, associatedId);
        this.property = property;
    }

    /**
     * The prefixed name is passed to serialize as an argument and is not set on the property, so
     * the caller's Property keeps its own name.
     */
    public void writePacket(DataOutputStream out, boolean clientOfUnknownId, int callingSource, int callingSourceId)
            throws IOException, PersonalizationClientException
    {
        if (this.scope == Scope.ABONENT) {
            super.fillHead(out, PC_INC, this.scope, this.skey);
        } else {
            super.fillHead(out, PC_INC, this.scope, this.ikey);
        }
        // The prefix is computed from the property's current name; a name already prefixed like
        // "sr7.count" is sent without another prefix.
        String prefix = this.prefix(clientOfUnknownId, callingSource, callingSourceId, property.getName());
        property.serialize(out, prefix + property.getName());
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    public void processResponse(DataInputStream in) throws PersonalizationClientException, IOException
    {
        byte respCode = in.readByte();
        // Unlike removal, a missing property is an error for increment and raises code 9 with the
        // property name.
        if (respCode == RESPONSE_PROPERTY_NOT_FOUND) {
            throw new PersonalizationClientException(PersonalizationClientException.PROPERTY_NOT_FOUND,
                    "Property not found: " + property.getName());
        }
        // Any other code apart from OK raises code 7; a successful reply carries nothing after the
        // response code.
        if (respCode != RESPONSE_OK) {
            throw new PersonalizationClientException(PersonalizationClientException.BAD_RESPONSE,
                    "Unexpected response: " + respCode);
        }
    }
}
