package iaik.security.ec.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * Abstract class for elliptic curve public key representations.<br>
 * It wraps the <code>elliptic curve point</code> together with the corresponding curve
 * parameters.
 * <p>
 * Concrete implementations have to provide {@link #createEncodedPublicKey()}, which creates the
 * encoded form of the key, and {@link #isValid()}.
 * </p>
 * 
 * @see iaik.x509.PublicKeyInfo
 * @see java.security.interfaces.ECPublicKey
 * @see iaik.security.ec.common.ECKey
 * @see iaik.security.ec.common.ECPublicKey
 * @see iaik.security.ec.common.AbstractECPrivateKey
 * @see iaik.security.ec.common.ECParameterSpec
 * @see iaik.security.ec.common.ECPrivateKey
 */
public abstract class AbstractECPublicKey extends PublicKeyInfo implements
    ECKey, java.security.interfaces.ECPublicKey {

  /**
   * The <b>encoded</b> <code>ECPublicKey</code> point.
   */
  protected transient OCTET_STRING encodedPublicKey_;

  /**
   * The public <code>ECPoint</code>.<br>
   * It is strongly <i>recommended</i> to validate the point prior use (e.g. using
   * <tt>{@link #isValid()}</tt>).
   */
  protected transient ECPoint w_;

  /**
   * Cached <code>ECDomainParameters</code> as {@link ECParameterSpec ECParameterSpec}.
   */
  protected transient ECParameterSpec params_;

  /**
   * Empty constructor for subclasses.
   */
  protected AbstractECPublicKey() {

  }

  /**
   * Creates a key from the given ASN.1 object.
   * 
   * @param keyObj
   *          The ASN.1 object of the public key.
   * @throws InvalidKeyException
   *           If the key could not be created from the <code>ASN1Object</code>.
   * @see iaik.x509.PublicKeyInfo#PublicKeyInfo(iaik.asn1.ASN1Object)
   */
  public AbstractECPublicKey(ASN1Object keyObj) throws InvalidKeyException {
    super(keyObj);
  }

  /**
   * Creates a key from its encoding.
   * 
   * @param encoded
   *          A byte array containing the encoded public key.
   * @throws InvalidKeyException
   *           if the key cannot be decoded.
   * @see iaik.x509.PublicKeyInfo#PublicKeyInfo(byte[])
   */
  public AbstractECPublicKey(byte[] encoded) throws InvalidKeyException {
    super(encoded);
  }

  /**
   * Constructor for <code>EC public keys</code>.
   * <p>
   * The <code>encoded form</code> is stored internally for efficiency reasons; This is why providing the correct values is
   * crucially important!
   * </p>
   * 
   * @param params
   *          The elliptic curve domain parameters associated with this key.
   * @param w
   *          The elliptic curve point
   * @param testParams 
   *          Whether to test that <code>w</code> lies on the curve given by <code>params</code>.
   * @throws NullPointerException
   *           If <code>params == null</code> or <code>w == null</code>.
   * @throws IllegalArgumentException
   *           If <code>testParams</code> is set and <code>w</code> does not lie on the curve defined by <code>params</code>.
   */
  protected AbstractECPublicKey(ECParameterSpec params, ECPoint w, boolean testParams) {
    if (params == null || w == null) {
      throw new NullPointerException("At least one of params, w is null!");
    }

    // Skipping this check is only meant for points already known to be on the curve, such as
    // freshly computed public points.
    if (testParams && !params.getCurve().containsPoint(w)) {
      throw new IllegalArgumentException("w is not a point on the curve specified by params!");
    }

    params_ = params;
    w_ = w;

    // Must follow the field assignments, as the encoding is built from params_ and w_.
    createEncodedPublicKey();
  }

  /**
   * Creates a new instance of this key from its <b>components</b>.<br>
   * Note that the given <code>point</code> is tested to lie on the curve given by <code>params</code>. Use
   * {@link #AbstractECPublicKey(ECParameterSpec, ECPoint, boolean)} with <code>testParams == false</code> to prevent this.
   * 
   * @param params
   *          The elliptic curve domain parameters associated with this key.
   * @param point
   *          The elliptic curve point
   * @throws NullPointerException
   *           If <code>params == null</code> or <code>point == null</code>.
   * @throws IllegalArgumentException
   *           If <code>point</code> does not lie on the curve defined by <code>params</code>.
   */
  public AbstractECPublicKey(ECParameterSpec params, ECPoint point) {
        this(params, point, true);
  }

  /**
   * Creates a new instance of this key by means of reading from an input stream.
   * 
   * @param in
   *          The input stream containing an encoded public key.
   * @throws IOException
   *           Thrown if the key could not be read from the stream.
   * @throws InvalidKeyException
   *           Thrown if the key could not be read from the stream.
   * @see iaik.x509.PublicKeyInfo#PublicKeyInfo(java.io.InputStream)
   */
  public AbstractECPublicKey(InputStream in) throws IOException, InvalidKeyException {
    super(in);
  }

  /**
   * Creates the encoded form of the public key and stores it in <code>encodedPublicKey_</code>, whose value is returned by
   * {@link #encode()}.
   */
  protected abstract void createEncodedPublicKey();

  /**
   * @see iaik.security.ec.common.ECKey#getParams()
   */
  @Override
  public ECParameterSpec getParams() {
    return this.params_;
  }

  /**
   * @see java.security.interfaces.ECPublicKey#getW()
   */
  @Override
  public ECPoint getW() {
    return this.w_;
  }

  /**
   * @see iaik.x509.PublicKeyInfo#encode()
   */
  protected byte[] encode() {
    // Returns the stored array itself, not a copy, unlike the private key's encode.
    return (byte[]) encodedPublicKey_.getValue();
  }

  /**
   * Checks whether the EC key is valid.
   * <p>
   * Should be invoked on all <b>public</b> EC keys received from <b>external, untrusted</b> sources.
   * </p>
   * 
   * @return <code>true</code> if the key is valid (on the given curve <code>params</code>) and <code>false</code> otherwise.
   */
  public abstract boolean isValid();

  /**
   * Returns a <code>hash code</code> computed from the <tt>curve parameters</tt> and the
   * <code>ECPoint w</code>, such that this instance's <code>hash code</code> equals
   * <code>Arrays.hashCode(new Object[] { params_, w_ })</code>(!).
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Hashes only params_ and w_, matching the fields compared by equals.
    return Arrays.hashCode(new Object[] { params_, w_ });
  }

  /**
   * Returns <code>true</code> if and only if the given object is an <code>AbstractECPublicKey</code> equal to this instance.<br>
   * Key equality is defined as <tt>this.w_.equals(other.w_) && params_.equals(other.params_)</tt>.
   * 
   * @param obj
   *          The other instance of this key.
   * @return <code>true</code> if the other instance is equal to this instance, <code>false otherwise</code>.
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof AbstractECPublicKey)) {
      return false;
    }

    AbstractECPublicKey other = (AbstractECPublicKey) obj;
    // Both params_ and w_ are compared null-safely, so two keys with null fields are equal.
    boolean rc = params_ != null ? params_.equals(other.params_) : other.params_ == null;

    if (rc) {
      rc = w_ != null ? w_.equals(other.w_) : other.w_ == null;
    }

    return rc;
  }
}
