/*
 * Holds one named personalization value tagged with one of four types (int, string, bool, date),
 * plus a TimePolicy that decides when it expires. Each setX call stores the value and retags the
 * property. Each getX checks that tag first, so a value must be read through the getter that
 * matches the last setter. serialize and deserialize move a property through a binary stream, with
 * the type, policy and name written ahead of a type-dependent value.
 */
package com.gallerex.whoisd.personalization;

import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class Property {

    /**
     * Type tags; each equals its name's index in type_names, which parseType relies on.
     */
    public static final byte UNDEFINED = 0;
    public static final byte INT = 1;
    public static final byte STRING = 2;
    public static final byte BOOL = 3;
    public static final byte DATE = 4;

    public static final String[] type_names = {"undefined", "int", "string", "bool", "date"};

    /**
     * Default policy, used until a setter or deserialize replaces it.
     */
    private TimePolicy time_policy = new InfinitTimePolicy();

    /**
     * Starts as INT, so a property built without a value reads as int 0 rather than failing in
     * getIntValue.
     */
    private byte type = INT;
    private String name;

    private String s_val;
    private int i_val = 0;
    private boolean b_val;
    /**
     * Date held as whole seconds since the epoch, not milliseconds.
     */
    private int d_val;

    public Property() {
    }

    public Property(String name, int i_val, TimePolicy time_policy) {
        setInt(name, i_val, time_policy);
    }

    public Property(String name, String s_val, TimePolicy time_policy) {
        setString(name, s_val, time_policy);
    }

    public Property(String name, boolean b_val, TimePolicy time_policy) {
        setBool(name, b_val, time_policy);
    }

    public Property(String name, Date d_val, TimePolicy time_policy) {
        setDate(name, d_val, time_policy);
    }

    public void setInt(String name, int i_val, TimePolicy time_policy) {
        setName(name);
        setIntValue(i_val);
        setTimePolicy(time_policy);
    }

    public void setString(String name, String s_val, TimePolicy time_policy) {
        setName(name);
        setStringValue(s_val);
        setTimePolicy(time_policy);
    }

    public void setBool(String name, boolean b_val, TimePolicy time_policy) {
        setName(name);
        setBoolValue(b_val);
        setTimePolicy(time_policy);
    }

    public void setDate(String name, Date date_val, TimePolicy time_policy) {
        setName(name);
        setDateValue(date_val);
        setTimePolicy(time_policy);
    }

    public void setIntValue(int i_val) {
        this.i_val = i_val;
        type = INT;
    }

    public void setStringValue(String s_val) {
        this.s_val = s_val;
        type = STRING;
    }

    public void setBoolValue(boolean b_val) {
        this.b_val = b_val;
        type = BOOL;
    }

    public void setDateValue(Date date) {
        // Milliseconds are dropped: a date at 1500 ms is stored as 1 and read back by getDateValue
        // as 1000 ms.
        d_val = (int) (date.getTime() / 1000);
        type = DATE;
    }

    /**
     * Each typed getter throws IllegalStateException unless the current type tag matches its type;
     * getValue avoids this by switching on the tag.
     */
    public int getIntValue() {
        if (type != INT)
            throw new IllegalStateException("Unable to read int value because type of property is not " +
                    "int (" + type + ")");
        return i_val;
    }

    public String getStringValue() {
        if (type != STRING)
            throw new IllegalStateException("Unable to read int value because type of property is not" +
                    " String (" + type + ")");
        return s_val;
    }

    public boolean getBoolValue() {
        if (type != BOOL)
            throw new IllegalStateException("Unable to read int value because type of property is not" +
                    " boolean (" + type + ")");
        return b_val;
    }

    public Date getDateValue() {
        if (type != DATE)
            throw new IllegalStateException("Unable to read int value because type of property is not" +
                    " date (" + type + ")");
        // Widening to long before multiplying keeps seconds beyond about 24.8 days from
        // overflowing int.
        return new Date(((long) d_val) * 1000);
    }

    public Object getValue() {
        switch (getType()) {
            case STRING:
                return s_val;
            case INT:
                return new Integer(i_val);
            case BOOL:
                return b_val;
            case DATE:
                return new Date(((long) d_val) * 1000);
        }
        // Reached for UNDEFINED or for any other tag, such as one read by deserialize that matches
        // no case.
        throw new IllegalStateException("Undefined type in Property");
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TimePolicy getTimePolicy() {
        return time_policy;
    }

    public void setTimePolicy(TimePolicy time_policy) {
        this.time_policy = time_policy;
    }

    /**
     * INFINIT policies never expire, whatever their final date. The final date is in seconds.
     */
    boolean isExpired() {
        return (time_policy.byteValue() != TimePolicy.INFINIT) &&
                (time_policy.finalDate() <= System.currentTimeMillis() / 1000);
    }

    /**
     * Writes the type byte, the policy byte, the final date and lifetime ints, then new_name
     * rather than the stored name, then the value. The name goes out as a short length followed by
     * one low byte per char, which readString reads back as US-ASCII.
     */
    public void serialize(DataOutputStream dos, String new_name) throws IOException {
        dos.writeByte(type);
        dos.writeByte(time_policy.byteValue());
        dos.writeInt(time_policy.finalDate());
        dos.writeInt(time_policy.lifeTime());
        dos.writeShort(new_name.length());
        dos.writeBytes(new_name);
        switch (type) {
            case INT:
                dos.writeInt(i_val);
                break;
            case STRING: {
                // Strings are UTF-8 encoded and prefixed with their byte count, not their char
                // count, so multibyte text round-trips through readWString.
                byte[] bytes = s_val.getBytes("UTF-8");
                dos.writeShort(bytes.length);
                dos.write(bytes);
            }
            break;
            case BOOL:
                dos.writeByte((b_val ? 1 : 0));
                break;
            case DATE:
                dos.writeInt(d_val);
                break;
        }
    }

    protected String readString(DataInputStream dis) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Reads a signed short length, then that many bytes one at a time into the buffer.
        for (int len = dis.readShort(); len-- > 0; buffer.write(dis.readByte())) {
        }
        return buffer.toString("US-ASCII");
    }

    protected String readWString(DataInputStream dis) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int len = dis.readShort(); len-- > 0; buffer.write(dis.readByte())) {
        }
        return buffer.toString("UTF-8");
    }

    public void deserialize(DataInputStream dis) throws IOException, PersonalizationClientException {
        // The name is read after the policy, matching the order in which serialize writes them; an
        // unknown type tag leaves the value fields unchanged.
        type = dis.readByte();
        time_policy = TimePolicy.readTimePolicy(dis);
        name = readString(dis);
        switch (type) {
            case INT:
                i_val = dis.readInt();
                break;
            case STRING: {
                s_val = readWString(dis);
            }
            break;
            case BOOL:
                b_val = dis.readByte() == 1;
                break;
            case DATE:
                d_val = dis.readInt();
                break;
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(String.valueOf(name));
        switch (type) {
            case INT:
                buffer.append(" INT: ");
                buffer.append(i_val);
                break;
            case STRING:
                buffer.append(" STRING: ");
                buffer.append(s_val);
                break;
            case BOOL:
                buffer.append(" BOOL: ");
                buffer.append(b_val);
                break;
            case DATE:
                buffer.append(" DATE: ");
                // Dates print as the raw seconds count, not as a formatted date.
                buffer.append(d_val);
                break;
        }
        buffer.append(" TIME_POLICY: ");
        buffer.append(time_policy.toString());
        buffer.append(" FINAL_DATE: ");
        buffer.append(time_policy.finalDate());
        buffer.append(" LIFE_TIME: ");
        buffer.append(time_policy.lifeTime());
        return buffer.toString();
    }

    public boolean valueEquals(Property prop) {
        // Different types compare unequal, as do two UNDEFINED properties, since no case matches;
        // the name and time policy are ignored.
        if (prop.getType() == getType()) {
            switch (prop.getType()) {
                case INT:
                    return prop.getIntValue() == getIntValue();
                case STRING:
                    return prop.getStringValue().equals(getStringValue());
                case BOOL:
                    return prop.getBoolValue() == getBoolValue();
                case DATE:
                    return prop.getDateValue().equals(getDateValue());
            }
        }
        return false;
    }

    /**
     * Case-insensitive lookup by array index: "STRING" returns 2, and an unknown name returns 0,
     * the UNDEFINED tag.
     */
    public static byte parseType(String name) {
        for (int i = 0; i < type_names.length; ++i)
            if (type_names[i].equalsIgnoreCase(name))
                return (byte) i;
        return 0;
    }

}
