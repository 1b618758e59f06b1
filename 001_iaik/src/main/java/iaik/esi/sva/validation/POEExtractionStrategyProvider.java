package iaik.esi.sva.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the process-wide POE extraction strategies the long term validation runs; none by default,
 * a caller registers one by adding it to {@link #getStrategies()}.
 */
public class POEExtractionStrategyProvider {

  /**
   * Created eagerly, so instance() never returns null.
   */
  private static final POEExtractionStrategyProvider instance = new POEExtractionStrategyProvider();

  /**
   * Returned live and unsynchronized; every later validation sees changes made to it.
   */
  private final List<IPOEExctractionStrategy> strategies = new ArrayList<IPOEExctractionStrategy>();

  private POEExtractionStrategyProvider() {
  }

  public static POEExtractionStrategyProvider instance() {
    return instance;
  }

  /**
   * @return the live list of strategies
   */
  public List<IPOEExctractionStrategy> getStrategies() {
    return strategies;
  }
}
