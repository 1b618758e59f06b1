package iaik.ades;

import java.util.Date;

/**
 * A proof of existence (POE) given by a time-stamp.
 */
public interface POEFormat {

  /**
   * @return the time the existence is proven at
   */
  public Date getTime();

  /**
   * @return the source of the proof
   */
  public POEType getPOEType();
}
