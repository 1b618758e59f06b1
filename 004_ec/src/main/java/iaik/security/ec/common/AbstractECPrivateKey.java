package iaik.security.ec.common;

import iaik.asn1.ASN1;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * Abstract class for elliptic curve private key representations. <br>
 * It wraps the private scalar value <code>s</code> of the key as well as the corresponding curve
 * parameters.<br>
 * Optionally it also stores the public point corresponding to this private key value.
 * <p>
 * Concrete implementations have to provide {@link #createEncodedPrivateKey()}, which creates the
 * encoded form of the key.
 * </p>
 * <p>
 * <b>Note:</b> On finalization the private scalar is set to <code>null</code> and the encoded
 * representation is cleared and set to <code>null</code>.
 * </p>
 * <p>
 * Generally, this key is assumed immutable as modifying the contained fields may result in wrong encodings.<br>
 * The fields are not final, but be aware that there should be no manipulation!
 * </p>
 * 
 * @see iaik.pkcs.pkcs8.PrivateKeyInfo
 * @see java.security.interfaces.ECPrivateKey
 * @see ECPrivateKey
 * @see iaik.security.ec.common.ECKey
 * @see iaik.security.ec.common.ECPublicKey
 * @see iaik.security.ec.common.AbstractECPublicKey
 * @see iaik.security.ec.common.ECParameterSpec
 */
public abstract class AbstractECPrivateKey extends PrivateKeyInfo implements ECKey,
    java.security.interfaces.ECPrivateKey {

  /**
   * The private scalar obtained by {@link #getS()}.
   */
  protected transient BigInteger s_;

  /**
   * Cached <code>EC domain parameters</code> as {@link ECParameterSpec ECParameterSpec}.
   */
  protected transient ECParameterSpec params_;

  /**
   * The corresponding <code>public key point</code>, if known.
   */
  protected transient ECPoint w_;

  /**
   * The <b>encoded</b> <code>ECPrivateKey</code>.
   */
  protected transient ASN1 encodedPrivateKey_;

  /**
   * Decodes the DER encoded bytes into an <code>EC private key</code>.
   * 
   * @throws InvalidKeyException
   *           Thrown if any error occurred during creation.
   * @see iaik.pkcs.pkcs8.PrivateKeyInfo#PrivateKeyInfo(byte[])
   */
  public AbstractECPrivateKey(byte[] encoded) throws InvalidKeyException {
    super(encoded);
  }

  /**
   * Sets the elliptic curve parameters and private scalar of this {@link AbstractECPrivateKey private key}.
   * <p>
   * The <code>encoded form</code> is stored internally for efficiency reasons; This is why providing the correct values is
   * crucially important!
   * </p>
   * 
   * @param params
   *          The elliptic curve domain parameters associated with this key.
   * @param s
   *          The secret scalar.
   * @throws NullPointerException
   *           If any of the given <code>params</code> or <code>s == null</code>.
   * @throws IllegalArgumentException
   *           If the given <code>s</code> is not &lt; the order times the cofactor.
   */
  public AbstractECPrivateKey(ECParameterSpec params, BigInteger s) {
    this(params, s, null);
  }

  /**
   * Creates a new instance of this key from its <b>components</b>.<br>
   * If the corresponding <code>public key point</code> is known for this private key, it may be
   * provided (<code>null</code> if not known).
   * 
   * @param params
   *          The elliptic curve domain parameters associated with this key.
   * @param s
   *          The secret scalar.
   * @param w
   *          The public point, corresponding to this private key; Providing it is optional (<code>null</code>).
   * @throws NullPointerException
   *           Thrown if any of <code>params</code> or <code>s</code> is <code>null</code>.
   * @throws IllegalArgumentException
   *           If the given <code>s</code> is not &lt; the order times the cofactor.
   */
  public AbstractECPrivateKey(ECParameterSpec params, BigInteger s, ECPoint w) {
    if (params == null || s == null) {
      throw new NullPointerException("At least one of params, s is null!");
    }
    // The bound is order times cofactor, so a scalar in [n, n*h) still passes; for cofactor 1 this
    // reduces to s < n. Negative values are not rejected here.
    if (s.compareTo(params.getOrder().multiply(BigInteger.valueOf(params.getCofactor()))) >= 0) {
      throw new IllegalArgumentException("s is not a value modulo the curve order!");
    }

    params_ = params;
    s_ = s;
    w_ = w;

    // Runs after the fields are set because the subclass encoding reads s_, params_ and w_;
    // calling it earlier would encode nulls.
    createEncodedPrivateKey();
  }

  /**
   * Empty constructor for subclasses.
   */
  protected AbstractECPrivateKey() {

  }

  /**
   * Clears the key's private scalar and its <code>encoded version</code> on finalization.
   * 
   * @throws Throwable
   *           from superclass.
   */
  @Override
  protected void finalize() throws Throwable {
    // encodedPrivateKey_ is dereferenced without a null check, so an instance that never produced
    // an encoding throws here.
    s_ = null;
    encodedPrivateKey_.clearByteArray();
    encodedPrivateKey_.clearASN1Object();

    encodedPrivateKey_ = null;
    super.finalize();
  }

  /**
   * Returns a copy of the encoded private key, or <code>null</code> if there is none.
   */
  protected byte[] encode() {
    // Cloned so callers cannot alter the cached encoding through the returned array.
    byte[] data = encodedPrivateKey_.toByteArray();

    if (data != null)
      data = (byte[]) data.clone();

    return data;
  }

  /**
   * Creates an {@link ASN1 ASN1} representation of this private key.<br>
   * Should initialize <tt>encodedPrivateKey_</tt>.
   */
  protected abstract void createEncodedPrivateKey();

  /**
   * @see iaik.security.ec.common.ECKey#getParams()
   */
  @Override
  public ECParameterSpec getParams() {
    return this.params_;
  }

  /**
   * @see java.security.interfaces.ECPrivateKey#getS()
   */
  @Override
  public BigInteger getS() {
    return this.s_;
  }

  /**
   * The corresponding <code>public key</code>.
   * 
   * @return the corresponding public key.
   */
  public abstract AbstractECPublicKey getPublicKey();

  /**
   * Returns a <code>hash code</code> computed from the <code>private key value</code> and the <code>curve parameters</code>,
   * such that this instance's <code>hash code</code> equals
   * <code>Arrays.hashCode(new Object[] { s_, params_ })</code>(!).
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Uses only the fields compared by equals, so equal keys hash alike.
    return Arrays.hashCode(new Object[] { s_, params_ });
  }

  /**
   * Returns <code>true</code> if and only if the given <code>obj</code> is a <code>AbstractECPrivateKey</code> that is <i>equal</i>
   * to this instance.<br>
   * This implementation does <b>not</b> compare the <code>public points</code>, if set!
   * 
   * @param obj
   *          The other instance to check for equality.
   * @return <code>true</code> if the other instance is equal to this instance, <code>false otherwise</code>.
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof AbstractECPrivateKey)) {
      return false;
    }

    AbstractECPrivateKey other = (AbstractECPrivateKey) obj;

    // s_ is dereferenced directly, so comparing a key whose scalar was cleared on finalization
    // throws NullPointerException.
    if (!s_.equals(other.s_) || (params_ == null ? (other.params_ != null) : !(params_.equals(other.params_)))) {
      return false;
    }

    return true;
  }

}
