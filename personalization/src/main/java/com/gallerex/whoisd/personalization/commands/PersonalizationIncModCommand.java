package com.gallerex.whoisd.personalization.commands;

import com.gallerex.whoisd.personalization.Property;
import com.gallerex.whoisd.personalization.Scope;
import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * This class performs INCMOD requests to personalization server. You may obtain some results with this command,
 * depending on desired associated properties.
 */
public class PersonalizationIncModCommand extends PersonalizationCommand
{
    private static Category logger = Category.getInstance(PersonalizationIncModCommand.class);

    private Property property;
    private int mod;
    private int result;

    /**
     * Creates command to calculate the modulus of value of a property from script of specified scope and id by its
     * version. Old value of property from personalization server must be convertible to integer. Global properties are
     * not associated and thus this constructor builds "non-global" properties only.
     * 
     * @param scope scope index to which this property belongs
     * @param ikey id of script to which this property belongs
     * @param property the property instance to take a number and delta from, increment will be performed as name of
     *        this property specifies on server and modulus number from value and version of this property object
     * @param mod modulus sent to the server
     */
    public PersonalizationIncModCommand(int scope, int ikey, Property property, int mod)
            throws PersonalizationClientException
    {
        super(scope, ikey);
        this.property = property;
        // mod is stored and sent as given, with no check on its value.
        this.mod = mod;
    }

    /**
     * Creates command to calculate the modulus of value of a property from script of specified scope by its version.
     * Old value of property from personalization server must be convertible to integer. Global properties are not
     * associated and thus this constructor builds "non-global" properties only.
     * 
     * @param skey name of script to which this property belongs
     * @param property the property instance to take a number and delta from, increment will be performed as name of
     *        this property specifies on server and modulus number from value and version of this property object
     */
    public PersonalizationIncModCommand(String skey, Property property, int mod)
    {
        super(skey);
        this.property = property;
        this.mod = mod;
    }

    /**
     * Creates command to calculate the modulus of value of a property from script of specified scope and id by its
     * version. Old value of property from personalization server must be convertible to integer.
     * 
     * @param scope scope index to which this property belongs
     * @param ikey id of script to which this property belongs
     * @param property the property instance to take a number and delta from, increment will be performed as name of
     *        this property specifies on server and increment version of property object
     * @param global global property or not
     */
    public PersonalizationIncModCommand(int scope, int ikey, Property property, int mod, boolean global)
            throws PersonalizationClientException
    {
        super(scope, ikey, global);
        this.property = property;
        this.mod = mod;
    }

    /**
     * Creates command to calculate the modulus of value of a property from opened script by its version. Old value on
     * server must be numeric.
     * 
     * @param skey scope to which this property belongs
     * @param property the property instance to take a number and delta from, increment will be performed as name of
     *        this property specifies on server and increment version of property object
     * @param global global property or not
     */
    public PersonalizationIncModCommand(String skey, Property property, int mod, boolean global)
    {
        super(skey, global);
        this.property = property;
        this.mod = mod;
    }

    /**
     * Creates command to calculate the modulus of value of a property from script of specified scope and id by its
     * version. Old value of property from personalization server must be convertible to integer. Global properties are
     * not associated and thus this constructor builds "non-global" properties only.
     * 
     * @param scope index of scope to which this property belongs
     * @param ikey id of this scope
     * @param property the property instance to take a number and delta from, increment will be performed as name of
     *        this property specifies on server and increment version of property object
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider)
     * @param associatedId is positive integer
     */
    public PersonalizationIncModCommand(int scope, int ikey, Property property, int mod, int associatedType,
            int associatedId) throws PersonalizationClientException
    {
        super(scope, ikey, associatedType, associatedId);
        this.property = property;
        this.mod = mod;
    }

    /**
     * Creates command to calculate the modulus of value of a property from opened script by its version. Old value of
     * property from personalization server must be convertible to integer. Global properties are not associated and
     * thus this constructor builds "non-global" properties only.
     * 
     * @param skey scope to which this property belongs
     * @param property the property instance to take a number and delta from, increment will be performed as name of
     *        this property specifies on server and increment version of property object
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider)
     * @param associatedId is positive integer
     */
    public PersonalizationIncModCommand(String skey, Property property, int mod, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        super(skey, associatedType, associatedId);
        this.property = property;
        this.mod = mod;
    }

    public void writePacket(DataOutputStream out, boolean clientOfUnknownId, int callingSource, int callingSourceId)
            throws IOException, PersonalizationClientException
    {
        if (this.scope == Scope.ABONENT) {
            super.fillHead(out, PC_INC_MOD, this.scope, this.skey);
        } else {
            super.fillHead(out, PC_INC_MOD, this.scope, this.ikey);
        }
        // The modulus goes out as a 4-byte int between the head and the serialized property, so
        // the reader expects it in that position.
        out.writeInt(this.mod);
        String prefix = this.prefix(clientOfUnknownId, callingSource, callingSourceId, property.getName());
        property.serialize(out, prefix + property.getName());
    }

    /**
     * {@inheritDoc}
     */
    public void processResponse(DataInputStream in) throws PersonalizationClientException, IOException
    {
        // The reply is five bytes: the response code followed by a 4-byte result.
        byte[] bytes = new byte[5];
        int br = in.read(bytes);
        // A single read returning fewer than five bytes raises code 7, including end of stream,
        // where read returns -1.
        if (br < bytes.length) {
            throw new PersonalizationClientException(
                    PersonalizationClientException.BAD_RESPONSE, "Unexpected response length: " +
                            (bytes.length + 4));
        }
        byte respCode = bytes[0];
        // Not found raises code 9 with the property name before the general OK check.
        if (respCode == RESPONSE_PROPERTY_NOT_FOUND) {
            throw new PersonalizationClientException(
                    PersonalizationClientException.PROPERTY_NOT_FOUND, "Property not found: " +
                            property.getName());
        }
        // result is assigned only on OK, so after an error getResult() keeps its previous value, 0
        // for a new command.
        if (respCode != RESPONSE_OK) {
            throw new PersonalizationClientException(
                    PersonalizationClientException.BAD_RESPONSE, "Unexpected response: " + respCode);
        }
        // Big-endian: bytes 00 00 01 02 give 258. Each byte is masked with 0xFF so a negative byte
        // does not spread sign bits into the higher positions.
        this.result = ((bytes[1] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16) |
                ((bytes[3] & 0xFF) << 8) | (bytes[4] & 0xFF);
    }

    /**
     * Returns result of modulus calculation which was obtained from personalization server, it is an integer same as
     * in response from server: MSB byte goes first.
     * 
     * @return calculation result
     */
    public int getResult()
    {
        return this.result;
    }
}
