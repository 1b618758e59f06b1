package iaik.esi.sva.util;

import java.util.Date;

/**
 * Gives the time a validation is carried out at.
 */
public interface ITimeStrategy {

  /**
   * @return the validation time
   */
  public Date getTime();
}
