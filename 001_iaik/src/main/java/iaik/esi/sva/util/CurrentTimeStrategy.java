package iaik.esi.sva.util;

import java.util.Date;

/**
 * Gives back the current date and time as of the strategy's creation (the default), so that all
 * steps of one validation, which share the strategy, compare against the same time.
 */
public class CurrentTimeStrategy implements ITimeStrategy {

  /**
   * Fixed at construction; a later time needs a new strategy instance.
   */
  private final Date time = new Date();

  public Date getTime() {
    return time;
  }
}
