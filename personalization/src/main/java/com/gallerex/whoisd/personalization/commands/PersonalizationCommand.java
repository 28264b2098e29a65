package com.gallerex.whoisd.personalization.commands;

import com.gallerex.whoisd.personalization.Scope;
import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class performs protocol-level operations with Personalization server. It stores and parses request packets and
 * response packets from personalization server, each different kind of command is represented with its descendant of
 * this class.
 */
public abstract class PersonalizationCommand
{
    /**
     * Request codes written as the first byte of each packet; 8 and 9 are not used by these
     * classes.
     */
    protected static final int PC_DEL = 1;
    protected static final int PC_SET = 2;
    protected static final int PC_GET = 3;
    protected static final int PC_INC = 4;
    protected static final int PC_INC_MOD = 5;
    protected static final int PC_PING = 6;
    protected static final int PC_BATCH = 7;
    protected static final int PC_AUTH = 10;

    /**
     * Response codes read as the first byte of each reply.
     */
    protected static final byte RESPONSE_OK = 1;
    protected static final byte RESPONSE_ERROR = 2;
    protected static final byte RESPONSE_PROPERTY_NOT_FOUND = 3;
    protected static final byte RESPONSE_BAD_REQUEST = 4;

    protected int scope;
    protected String skey;
    protected int ikey;
    protected boolean global;
    /**
     * isGlobal drives the prefixing rules, while global keeps the flag passed by the caller; the
     * two can differ, see the constructors taking a global flag.
     */
    protected boolean isGlobal;
    protected boolean associated;
    protected int associatedType;
    protected int associatedId;

    /**
     * Indexed by associated type or calling source: 2 gives "op", 3 gives "sp", 4 gives "sr"; the
     * other indexes hold null.
     */
    private static final String[] types = { null, null, "op", "sp", "sr", null };

    /**
     * Creates new object by further filling of its properties.
     */
    public PersonalizationCommand()
    {
        super();
    }

    /**
     * Creates a command with its main parameters for referencing the script and properties.
     * 
     * @param scope index of script to which reference is made.
     * @param ikey identifier of script to which reference is made.
     */
    public PersonalizationCommand(int scope, int ikey) throws PersonalizationClientException
    {
        this(scope, ikey, false, -1, -1);
        this.isGlobal = false;
        this.associated = false;
    }

    /**
     * Creates a command with its main parameters for referencing the script and properties.
     * 
     * @param skey identifier of script to which reference is made.
     */
    public PersonalizationCommand(String skey)
    {
        this(skey, false, -1, -1);
        this.isGlobal = false;
        this.associated = false;
    }

    /**
     * Creates a command with its main parameters for referencing the script and properties.
     * 
     * @param scope index of script to which reference is made.
     * @param ikey identifier of script to which reference is made.
     * @param global global property or not.
     */
    public PersonalizationCommand(int scope, int ikey, boolean global) throws PersonalizationClientException
    {
        this(scope, ikey, global, -1, -1);
        // Set true even when global is false, so prefix() treats any command built through this
        // constructor as global.
        this.isGlobal = true;
        this.associated = false;
    }

    /**
     * Creates a command with its main parameters for referencing the script and properties.
     * 
     * @param skey identifier of script to which reference is made.
     * @param global global property or not.
     */
    public PersonalizationCommand(String skey, boolean global)
    {
        this(skey, global, -1, -1);
        // Set true even when global is false, as in the integer-key form above.
        this.isGlobal = true;
        this.associated = false;
    }

    /**
     * Creates a command with its main parameters for referencing the script and associated properties. Global
     * properties are not associated and thus this constructor builds "non-global" properties only.
     * 
     * @param scope index of script to which reference is made.
     * @param ikey identifier of script to which reference is made.
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider).
     * @param associatedId is positive integer.
     */
    public PersonalizationCommand(int scope, int ikey, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        this(scope, ikey, false, associatedType, associatedId);
        this.isGlobal = false;
        // Checked after the delegated constructor has run, so a bad scope is reported before a bad
        // associated type or id.
        if (associatedType >= Scope.OPERATOR && associatedType <= Scope.SERVICE) {
            if (associatedId > 0) {
                this.associated = true;
            } else {
                throw new PersonalizationClientException("Invalid associated id: " + associatedId +
                        ". Associated id must be positive integer.");
            }
        } else {
            throw new PersonalizationClientException("Invalid associated type: " + associatedType);
        }
    }

    /**
     * Creates a command with its main parameters for referencing the script and associated properties. Global
     * properties are not associated and thus this constructor builds "non-global" properties only.
     * 
     * @param skey identifier of script to which reference is made.
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider).
     * @param associatedId is positive integer.
     */
    public PersonalizationCommand(String skey, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        this(skey, false, associatedType, associatedId);
        this.isGlobal = false;
        // Only types 2 to 4 with a positive id are accepted; anything else throws.
        if (associatedType >= Scope.OPERATOR && associatedType <= Scope.SERVICE) {
            if (associatedId > 0) {
                this.associated = true;
            } else {
                throw new PersonalizationClientException("Invalid associated id: " + associatedId +
                        ". Associated id must be positive integer.");
            }
        } else {
            throw new PersonalizationClientException("Invalid associated type: " + associatedType);
        }
    }

    /**
     * Creates a command with its main parameters for referencing the script and properties.
     * 
     * @param scope index of script to which reference is made.
     * @param ikey identifier of script to which reference is made.
     * @param global global property or not.
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider).
     * @param associatedId is positive integer.
     */
    private PersonalizationCommand(int scope, int ikey, boolean global, int associatedType, int associatedId)
            throws PersonalizationClientException
    {
        // Scope 1 is reserved for string keys, so an integer key with scope 1 is rejected; any
        // other scope must pass Scope.checkScope.
        if (scope != Scope.ABONENT) {
            if (Scope.checkScope(scope)) {
                this.scope = scope;
                this.ikey = ikey;
                this.global = global;
                // With the -1 defaults passed by the public constructors, both associated fields
                // stay 0.
                if (associatedType > 0 && associatedId > 0) {
                    this.associatedType = associatedType;
                    this.associatedId = associatedId;
                }
            } else {
                throw new PersonalizationClientException(PersonalizationClientException.INVALID_SCOPE,
                        "Invalid scope: " + scope);
            }
        } else {
            throw new PersonalizationClientException(PersonalizationClientException.INVALID_KEY,
                    "Invalid key type \"int\" for scope " + scope);
        }
    }

    /**
     * Creates a command with its main parameters for referencing the script and properties.
     * 
     * @param skey identifier of script to which reference is made.
     * @param global global property or not.
     * @param associatedType can be 2 (operator), 3 (service) or 4 (service provider).
     * @param associatedId is positive integer.
     */
    private PersonalizationCommand(String skey, boolean global, int associatedType, int associatedId)
    {
        this.skey = skey;
        // String keys always use scope 1, which the subclasses test in writePacket to choose the
        // string form of fillHead.
        this.scope = Scope.ABONENT;
        this.global = global;
        if (associatedType > 0 && associatedId > 0) {
            this.associatedType = associatedType;
            this.associatedId = associatedId;
        }
    }

    public int getScope()
    {
        return scope;
    }

    public void setScope(int scope)
    {
        this.scope = scope;
    }

    public String getSkey()
    {
        return skey;
    }

    public void setSkey(String skey)
    {
        this.skey = skey;
    }

    public int getIkey()
    {
        return ikey;
    }

    public void setIkey(int ikey)
    {
        this.ikey = ikey;
    }

    public boolean isGlobal()
    {
        return isGlobal;
    }

    public boolean global()
    {
        return global;
    }

    public boolean isAssociated()
    {
        return associated;
    }

    public int associatedType()
    {
        return associatedType;
    }

    public int associatedId()
    {
        return associatedId;
    }

    /**
     * Writes request packet with this particular command to specified data output stream.
     * 
     * @param out the specified data output stream.
     */
    public abstract void writePacket(DataOutputStream out, boolean clientOfUnknownId, int callingSource,
                                     int callingSourceId) throws IOException, PersonalizationClientException;

    /**
     * Processes response from personalization server.
     * 
     * @param in data input stream with response.
     */
    public abstract void processResponse(DataInputStream in) throws PersonalizationClientException, IOException;

    /**
     * Head for string keys: command byte, scope byte, key length as a 16-bit count, then the key.
     * writeBytes sends only the low byte of each char, so the count equals the number of key bytes
     * sent.
     */
    protected void fillHead(DataOutputStream out, int command_id, int scope, String skey) throws IOException
    {
        out.writeByte(command_id);
        out.writeByte(scope);
        out.writeShort(skey.length());
        out.writeBytes(skey);
    }

    /**
     * Head for integer keys: command byte, scope byte, then the key as a 4-byte big-endian int.
     */
    protected void fillHead(DataOutputStream out, int command_id, int scope, int key) throws IOException
    {
        out.writeByte(command_id);
        out.writeByte(scope);
        out.writeInt(key);
    }

    /**
     * True for names like "op7.balance": a dot at index 3 or later, "sr", "sp" or "op" in front,
     * and an integer between them. "op.x" fails because its dot is at index 2; "sr-5.x" passes
     * because parseInt accepts the sign.
     */
    public boolean isPrefixedName(String name)
    {
        int p = name.indexOf('.');
        if (p < 3) {
            return false;
        }
        String t = name.substring(0, 2);
        if (!t.equals("sr") && !t.equals("sp") && !t.equals("op")) {
            return false;
        }
        t = name.substring(2, p);
        try {
            Integer.parseInt(t);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Returns the text to put in front of the property name on the wire; an empty string means the
     * name is sent unchanged.
     */
    protected String prefix(boolean clientOfUnknownId, int callingSource, int callingSourceId, String name)
            throws PersonalizationClientException
    {
        // A client of unknown id may only use plain properties and never gets a prefix.
        if (clientOfUnknownId) {
            if (this.isGlobal())
                throw new PersonalizationClientException("Global property is not allowed for unauthorized client.");
            if (this.isAssociated())
                throw new PersonalizationClientException(
                        "Associated property is not allowed for unauthorized client.");
            return "";
        } else {
            // A name that already carries a prefix is sent as given, and cannot be combined with
            // global or associated mode.
            if (isPrefixedName(name)) {
                if (this.isGlobal())
                    throw new PersonalizationClientException(
                            "Invalid property name. Global property name must be given without prefix.");
                if (this.isAssociated())
                    throw new PersonalizationClientException(
                            "Invalid property name. Associated property name must be given without prefix.");
                return "";
            }
            if (this.isGlobal())
                return "";
            if (this.isAssociated()) {
                // For example, associated type 3 with id 42 gives "sp42.".
                return types[this.associatedType] + this.associatedId + ".";
            }
            // A property of another script is addressed through the caller: calling source 4 with
            // id 7 gives "sr7.".
            if (clientOfUnknownId || (this.scope != callingSource || this.ikey != callingSourceId)) {
                return types[callingSource] + callingSourceId + ".";
            }
            return "";
        }
    }

}
