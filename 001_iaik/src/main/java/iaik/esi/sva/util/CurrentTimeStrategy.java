package iaik.esi.sva.util;

import java.util.Date;

/**
 * Gives back the current date and time (the default).
 */
public class CurrentTimeStrategy implements ITimeStrategy {

  public Date getTime() {
    return new Date();
  }
}
