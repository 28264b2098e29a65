package com.gallerex.whoisd.personalization;

public class AccessTimePolicy
    extends TimePolicy{
  /**
   * The life limit value otherwise -1 if is not applicable
   */
  long final_date = -1,
       life_time = -1;

  /**
   * Constructor
   */
  public AccessTimePolicy(long final_date, long life_time){
    this.final_date = final_date;
    this.life_time = life_time;
  }

  /**
   * Constructor
   */
  public AccessTimePolicy( long life_time){
    this.life_time = life_time;
    // The deadline is fixed at construction, so finalDate() does not move with later calls.
    this.final_date = System.currentTimeMillis()+life_time;
  }

  /**
   * Overrided
   */
  public byte byteValue(){
    return TimePolicy.ACCESS;
  }

  /**
   * Interface Method
   */
  public int lifeTime(){
    // Fields hold milliseconds and the getters return whole seconds, e.g. 90500 ms gives 90.
    return (int)(life_time/1000);
  }

  /**
   * Interface Method
   */
  public int finalDate(){
    return (int)(final_date/1000);
  }
}
