/*
 * Builds expiry policies in two ways: from text properties through the newInstance overloads, and
 * from a binary stream through readTimePolicy. Each policy reports a type byte and two ints, its
 * final date and life time, and Property writes these three values in the same order that
 * readTimePolicy reads them back. The type byte selects the subclass when reading and indexes the
 * names table in toString. All overloads funnel into the four-argument newInstance, which picks
 * the subclass from a case-insensitive policy name.
 */
package com.gallerex.whoisd.personalization;

import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;
import com.gallerex.whoisd.personalization.exceptions.TimePolicyCreationException;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * This is the base of the expiry rules. byteValue identifies the subclass when it is written to
 * and read from a stream.
 */
public abstract class TimePolicy {

    /**
     * These bytes are the wire codes that Property.serialize writes and readTimePolicy switches
     * on, so changing a value breaks streams that are already stored.
     */
    public static final byte INFINIT = 1;
    public static final byte FIXED = 2;
    public static final byte ACCESS = 3;
    public static final byte R_ACCESS = 4;
    public static final byte W_ACCESS = 5;

    /**
     * The array is indexed by the policy byte, and slot 0 is unused.
     */
    private static final String[] names = {
            null,
            "INFINIT", "FIXED", "ACCESS", "R_ACCESS", "W_ACCESS"
    };

    abstract public byte byteValue();

    /**
     * Property.serialize writes this as an int, and readTimePolicy scales it back by 1000, so it
     * is expected in seconds.
     */
    abstract public int lifeTime();

    /**
     * Property.isExpired compares this with the current time in seconds, so it is expected in
     * seconds, not milliseconds.
     */
    abstract public int finalDate();

    /**
     * The shorter overloads fill in an empty prefix and a SimpleDateFormat with the default
     * pattern and locale.
     */
    public static TimePolicy newInstance(Properties props) throws TimePolicyCreationException {
        return newInstance(props, "", new SimpleDateFormat());
    }

    public static TimePolicy newInstance(Properties props, String prefix) throws TimePolicyCreationException {
        return newInstance(props, prefix, new SimpleDateFormat());
    }

    public static TimePolicy newInstance(Properties props, DateFormat df) throws TimePolicyCreationException {
        return newInstance(props, "", df);
    }

    /**
     * Keys are prefix + "time_policy", "final_date" and "life_time". A missing or "infinit" policy
     * gives InfinitTimePolicy. For "fixed", final_date wins over life_time, and one of the two is
     * required.
     */
    public static TimePolicy newInstance(Properties props, String prefix, DateFormat df) throws TimePolicyCreationException {
        // An absent key reads as "", so the single length check treats missing and empty the same.
        String s = props.getProperty(prefix + "time_policy", "");
        if (s.length() == 0 || "infinit".equalsIgnoreCase(s))
            return new InfinitTimePolicy();
        else if ("fixed".equalsIgnoreCase(s)) {
            // life_time is looked at only when final_date is absent or empty, so a present
            // final_date is used even if life_time is also set.
            s = props.getProperty(prefix + "final_date", "");
            if (s.length() != 0) {
                try {
                    return new FixedTimePolicy(df.parse(s));
                } catch (ParseException pe) {
                    throw new TimePolicyCreationException("Failed to parse final_date for fixed time policy");
                }
            }
            s = props.getProperty(prefix + "life_time", "");
            if (s.length() != 0) {
                try {
                    return new FixedTimePolicy(Long.parseLong(s));
                } catch (NumberFormatException nfe) {
                    throw new TimePolicyCreationException("Failed to parse life_time for fixed time policy");
                }
            } else {
                throw new TimePolicyCreationException("final_date of life_time propery must be " +
                        "specified in order to build fixed time policy");
            }
        } else {
            //access (r_ | w_)
            Date final_date = null;
            // Any name other than infinit or fixed lands here, so an unsupported name is rejected
            // only after final_date and life_time have parsed. For example, "weekly" with no
            // life_time fails with the life_time message, not with "not supported".
            long life_time = 0;
            String final_date_str = props.getProperty(prefix + "final_date", "");
            if (final_date_str.length() != 0)
                try {
                    final_date = df.parse(final_date_str);
                } catch (ParseException pe) {
                    throw new TimePolicyCreationException("Failed to parse final_date for fixed time policy");
                }
            String life_time_str = props.getProperty(prefix + "life_time", "");
            // For the access variants life_time is mandatory and final_date is optional.
            if (life_time_str.length() == 0)
                throw new TimePolicyCreationException("life_time proper\u0435y must be specified ");
            try {
                life_time = Long.parseLong(life_time_str);
            } catch (NumberFormatException nfe) {
                throw new TimePolicyCreationException("Failed to parse life_time for " + s + " time policy");
            }

            if ("access".equalsIgnoreCase(s)) {
                // getTime yields milliseconds, which matches what readTimePolicy passes to the
                // same constructors.
                if (null != final_date)
                    return new AccessTimePolicy(final_date.getTime(), life_time);
                return new AccessTimePolicy(life_time);
            } else if ("r_access".equalsIgnoreCase(s)) {
                if (null != final_date)
                    return new ReadAccessTimePolicy(final_date.getTime(), life_time);
                return new ReadAccessTimePolicy(life_time);
            } else if ("w_access".equalsIgnoreCase(s)) {
                if (null != final_date)
                    return new WriteAccessTimePolicy(final_date.getTime(), life_time);
                return new WriteAccessTimePolicy(life_time);
            } else
                throw new TimePolicyCreationException("Time policy property '" + s + "' is not supported");
        }
    }

    /**
     * Reads a type byte, then two ints holding seconds. The ints are converted to milliseconds for
     * the constructors, for example 60 becomes 60,000. Both ints are always consumed so the stream
     * stays aligned, even when a policy ignores them.
     */
    protected static TimePolicy readTimePolicy(DataInputStream dis) throws IOException, PersonalizationClientException {
        byte type = dis.readByte();
        int final_date;
        int life_time;
        TimePolicy result;
        switch (type) {
            case TimePolicy.INFINIT:
                result = new InfinitTimePolicy();
                final_date = dis.readInt();
                life_time = dis.readInt();
                break;
            case TimePolicy.FIXED:
                final_date = dis.readInt();
                // Widening to long before multiplying avoids int overflow. For example,
                // 2,000,000,000 seconds times 1000 exceeds the int range but fits in a long.
                result = new FixedTimePolicy(new Date(((long) final_date) * 1000));
                life_time = dis.readInt();
                break;
            case TimePolicy.ACCESS:
                final_date = dis.readInt();
                life_time = dis.readInt();
                result = new AccessTimePolicy(((long) final_date) * 1000, ((long) life_time) * 1000);
                break;
            case TimePolicy.R_ACCESS:
                final_date = dis.readInt();
                life_time = dis.readInt();
                result = new ReadAccessTimePolicy(((long) final_date) * 1000, ((long) life_time) * 1000);
                break;
            case TimePolicy.W_ACCESS:
                final_date = dis.readInt();
                life_time = dis.readInt();
                result = new WriteAccessTimePolicy(((long) final_date) * 1000, ((long) life_time) * 1000);
                break;
            // An unknown byte throws with code 4 after only the type byte has been consumed.
            default:
                throw new PersonalizationClientException(PersonalizationClientException.READ_FAILED,
                        "Unknown time policy: " + type);
        }
        return result;
    }

    public String toString() {
        // A zero or negative byte gives a bracketed label with the number instead of a name.
        if (byteValue() <= 0 || byteValue() > names.length)
            return "[Unknown time policy: " + byteValue() + "]";
        return names[byteValue()];
    }

}
