/*
 * Holds a time limit given as an end time, a duration or both, in milliseconds with -1 for unset;
 * the getters work out any unset value from the current clock and report whole seconds.
 */
package com.gallerex.whoisd.personalization;

import java.util.Date;

public class FixedTimePolicy
    extends TimePolicy{
  /**
   * The life limit value otherwise -1 if is not applicable
   */
  long final_date = -1,
       life_time = -1;

  /**
   * Constructor
   */
  public FixedTimePolicy(Date final_date){
    this.final_date = final_date.getTime();
  }

  /**
   * Constructor
   */
  public FixedTimePolicy(long life_time){
    this.life_time = life_time;
  }

  /**
   * Constructor
   */
  public FixedTimePolicy(long final_date, long life_time){
    this.final_date = final_date;
    this.life_time = life_time;
  }

  /**
   * Overrided
   */
  public byte byteValue(){
    return TimePolicy.FIXED;
  }

  /**
   * Interface Method
   */
  public int lifeTime(){
    // With only an end time set, for example one minute ahead, this returns 60, and an end time in
    // the past gives a negative count.
    return (life_time==-1)?(int)((final_date - System.currentTimeMillis())/1000):(int)(life_time/1000);
  }

  /**
   * Interface Method
   */
  public int finalDate(){
    return (final_date == -1)?(int)((System.currentTimeMillis() + life_time)/1000):(int)(final_date/1000);
  }
}
