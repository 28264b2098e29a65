/*
 * An AccessTimePolicy whose only change is reporting the W_ACCESS tag, which Property.serialize
 * writes as the policy byte.
 */
package com.gallerex.whoisd.personalization;

public class WriteAccessTimePolicy extends AccessTimePolicy {
    public WriteAccessTimePolicy(long final_date, long life_time) {
        super(final_date, life_time);
    }

    public WriteAccessTimePolicy(long life_time) {
        super(life_time);
    }

    public byte byteValue(){
        return TimePolicy.W_ACCESS;
    }

}
