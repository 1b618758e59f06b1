package iaik.validation.utils;

import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.x509.X509Certificate;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one level validation, made with a {@link Builder}: the PKI profile certificates
 * are validated with, the validation time (default: when the settings are built), whether the
 * older (V1) signing certificate properties are accepted (default: no), whether the signature is a
 * counter signature (default: no), whether the signature value is checked (default: yes) and PKI
 * results already got for certificates.
 */
public final class ValidationSettings {

  private final PKIProfile pkiProfile_;
  private final Date validationTime_;
  private final boolean v1PropertiesAllowed_;
  private final boolean counterSignature_;
  private final boolean performCryptoCheck_;
  private final Map<X509Certificate, PKIResult> alreadyValidated_;

  private ValidationSettings(Builder builder) {
    pkiProfile_ = builder.pkiProfile_;
    // Without a date the time is taken when build() runs, so two builds from one builder can get
    // different times.
    validationTime_ = builder.validationTime_ != null ? builder.validationTime_ : new Date();
    v1PropertiesAllowed_ = builder.v1PropertiesAllowed_;
    counterSignature_ = builder.counterSignature_;
    performCryptoCheck_ = builder.performCryptoCheck_;
    // Copied at build time and made read-only: later changes to the map given to the builder do
    // not reach these settings.
    alreadyValidated_ = Collections.unmodifiableMap(new HashMap<X509Certificate, PKIResult>(builder.alreadyValidated_));
  }

  public PKIProfile getPKIProfile() {
    return pkiProfile_;
  }

  public Date getValidationTime() {
    return validationTime_;
  }

  public boolean areV1PropertiesAllowed() {
    return v1PropertiesAllowed_;
  }

  public boolean isCounterSignature() {
    return counterSignature_;
  }

  public boolean performCryptoCheck() {
    return performCryptoCheck_;
  }

  public Map<X509Certificate, PKIResult> getAlreadyValidated() {
    return alreadyValidated_;
  }

  /**
   * Builds {@link ValidationSettings}.
   */
  public static final class Builder {

    private final PKIProfile pkiProfile_;
    private Date validationTime_;
    private boolean v1PropertiesAllowed_;
    private boolean counterSignature_;
    /**
     * The signature value is checked unless this is switched off.
     */
    private boolean performCryptoCheck_ = true;
    /**
     * Empty by default, so a driver then starts with no PKI results.
     */
    private Map<X509Certificate, PKIResult> alreadyValidated_ = Collections.emptyMap();

    public Builder(PKIProfile pkiProfile) {
      pkiProfile_ = pkiProfile;
    }

    public Builder validationDate(Date validationTime) {
      validationTime_ = validationTime;
      return this;
    }

    public Builder areV1PropertiesAllowed(boolean allowed) {
      v1PropertiesAllowed_ = allowed;
      return this;
    }

    public Builder isCounterSignature(boolean counterSignature) {
      counterSignature_ = counterSignature;
      return this;
    }

    public Builder performCryptoCheck(boolean performCryptoCheck) {
      performCryptoCheck_ = performCryptoCheck;
      return this;
    }

    /**
     * The map is kept as given until build() copies it.
     */
    public Builder setAlreadyValidated(Map<X509Certificate, PKIResult> alreadyValidated) {
      alreadyValidated_ = alreadyValidated;
      return this;
    }

    /**
     * Each call makes new settings, so the builder can be reused.
     */
    public ValidationSettings build() {
      return new ValidationSettings(this);
    }
  }
}
