/*
 * An AccessTimePolicy whose only change is reporting the R_ACCESS tag, which Property.serialize
 * writes as the policy byte.
 */
package com.gallerex.whoisd.personalization;

public class ReadAccessTimePolicy extends AccessTimePolicy {
    public ReadAccessTimePolicy(long final_date, long life_time) {
        super(final_date, life_time);
    }

    public ReadAccessTimePolicy(long life_time) {
        super(life_time);
    }

    public byte byteValue() {
        return TimePolicy.R_ACCESS;
    }

}
