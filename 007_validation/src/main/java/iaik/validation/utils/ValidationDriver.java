package iaik.validation.utils;

import iaik.pki.PKIResult;
import iaik.validation.ades.AdESValidationUnit;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.results.PKIResultsContainer;
import iaik.x509.X509Certificate;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds what the levels and validation units of one signature share: the settings, the validation
 * material, the PKI results, the signer's certificate and the units themselves. Unit classes
 * register under their name (in a static block); the driver creates each unit on first use, with
 * the unit's one-argument constructor that takes the driver, and hands the same unit to every
 * level of the validation.
 */
public abstract class ValidationDriver {

  /**
   * Static and concurrent because unit classes register from their static blocks, which may run on
   * any thread; a second registration under a name replaces the first.
   */
  private static final Map<String, Class<?>> PROPERTIES = new ConcurrentHashMap<String, Class<?>>();

  private final ValidationSettings settings_;
  private final boolean archiveSignature_;
  private final AdESValidationMaterial material_ = new AdESValidationMaterial();
  private final PKIResultsContainer pkiResults_ = new PKIResultsContainer();
  /**
   * Per driver, so every level of one signature gets the same unit instance; this map is not
   * synchronized.
   */
  private final Map<String, AdESValidationUnit> units_ = new HashMap<String, AdESValidationUnit>();
  private X509Certificate signersCertificate_;

  /**
   * @param archiveSignature whether certificates are first validated with the signature's own
   *          validation material (the shared path), as for long-term levels
   */
  protected ValidationDriver(ValidationSettings settings, boolean archiveSignature) {
    settings_ = settings;
    archiveSignature_ = archiveSignature;
    // Results from the settings are marked as not validated during level validation, which tells
    // them apart from results got on the shared path.
    for (Map.Entry<X509Certificate, PKIResult> e : settings.getAlreadyValidated().entrySet()) {
      pkiResults_.putPKIResult(e.getKey(), new LevelPKIResultWrapper(e.getValue(), e.getKey(), false));
    }
  }

  public static void registerProperty(String name, Class<?> unitClass) {
    PROPERTIES.put(name, unitClass);
  }

  /**
   * Creates a unit with the given constructor of its class.
   */
  protected abstract AdESValidationUnit createUnit(Constructor unitConstructor) throws Exception;

  /**
   * @return the unit registered under the name, created on first use
   * @throws CPXLevelValidationException if no unit is registered under the name or it cannot be
   *           created
   */
  public AdESValidationUnit getValidationUnit(String name) throws CPXLevelValidationException {
    AdESValidationUnit unit = units_.get(name);
    if (unit == null) {
      Class<?> unitClass = PROPERTIES.get(name);
      if (unitClass == null) {
        throw new CPXLevelValidationException("No validation unit registered as " + name);
      }
      Constructor constructor = null;
      for (Constructor c : unitClass.getConstructors()) {
        if (c.getParameterTypes().length == 1) {
          constructor = c;
        }
      }
      try {
        // A CPXLevelValidationException from createUnit passes through unchanged; any other
        // exception is wrapped with the unit's name.
        unit = createUnit(constructor);
      } catch (CPXLevelValidationException e) {
        throw e;
      } catch (Exception e) {
        throw new CPXLevelValidationException(e, "Cannot create validation unit " + name);
      }
      // Cached only after creation succeeds, so a failed creation is tried again on the next call.
      units_.put(name, unit);
    }
    return unit;
  }

  public ValidationSettings getValidationSettings() {
    return settings_;
  }

  public boolean isArchiveSignature() {
    return archiveSignature_;
  }

  public AdESValidationMaterial getValidationMaterial() {
    return material_;
  }

  public PKIResultsContainer getPkiResults() {
    return pkiResults_;
  }

  public X509Certificate getSignersCertificate() {
    return signersCertificate_;
  }

  public void setSignersCertificate(X509Certificate signersCertificate) {
    signersCertificate_ = signersCertificate;
  }
}
