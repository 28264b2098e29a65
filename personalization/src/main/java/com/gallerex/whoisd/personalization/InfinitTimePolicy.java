/*
 * Marks a limit that never expires: both lifeTime and finalDate report -1, the value other
 * policies use for unset.
 */
package com.gallerex.whoisd.personalization;

public final class InfinitTimePolicy
    extends TimePolicy{
  /**
   * Overrided
   */
  public byte byteValue(){
    return TimePolicy.INFINIT;
  }

  /**
   * Interface Method
   */
  public int lifeTime(){
    return -1;
  }

  /**
   * Interface Method
   */
  public int finalDate(){
    return -1;
  }
}
