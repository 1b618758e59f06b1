package iaik.security.ec.common;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.provider.ECCelerate;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * Represents an elliptic curve public key.
 *
 */
public class EdPublicKey extends AbstractECPublicKey implements EdKey {

  /** The w-value encoded. */
  private byte[] wBytes;

  /** The algorithm name, for caching. */
  private String algorithmName = null;

  /**
   * Creates a new elliptic curve public key with the given parameters and
   * point.
   *
   * @param params
   * 		   This keys parameter.
   * @param w
   *          This keys w value.
   */
  public EdPublicKey(final EdParameterSpec params, final ECPoint w) {
    this(params, w, true);
  }

  /**
   * Creates a new elliptic curve public key with the given parameters and key.
   *
   * @param params
   *          This keys parameter.
   * @param w
   *          This keys w value.
   * @param performCheck
   *          Whether given key data should be checked on validity.
   */
  public EdPublicKey(final EdParameterSpec params, final ECPoint w,
    final boolean performCheck) {
    super(params, w, performCheck);
  }

  /**
   * Creates a new elliptic curve public key associated with the given encoded
   * public key information.
   *
   * @param encoded
   *          The keys encoded.
   * @throws InvalidKeyException
   *           if decoding fails.
   */
  public EdPublicKey(final byte[] encoded) throws InvalidKeyException {
    super(encoded);
  }

  /**
   * Creates a new elliptic curve public key associated with the given SPKI.
   *
   * @param encodedPKI
   *          The SPKI containing this key's data.
   * @throws InvalidKeyException
   *           if decoding fails.
   */
  public EdPublicKey(final ASN1Object encodedPKI) throws InvalidKeyException {
    super(encodedPKI);
  }

  /**
   * Creates a new elliptic curve public key associated with the given data.
   *
   * @param derEncoding
   *          The DER encoded SPKI containing this key.
   * @throws IOException
   *           if reading of encoded data fails.
   * @throws InvalidKeyException
   *           if the contained key is invalid.
   */
  public EdPublicKey(final InputStream derEncoding) throws IOException,
      InvalidKeyException {
    super(derEncoding);
  }

  /**
   * Creates an Ed public key with the given public key spec.
   *
   * @param keySpec
   *          Specification of this keys data.
   */
  public EdPublicKey(final EdPublicKeySpec keySpec) {
    this(keySpec.getParams(), keySpec.getW());
  }

  /**
   * Creates an elliptic curve public key associated with the given parameter
   * values and encoded (public) key data. The given wBytes point must be valid
   * w.r.t. the curve specified in the given parameter.
   *
   * @param params
   *          The parameter spec for this key.
   * @param wBytes
   *          The encoded w point.
   */
  public EdPublicKey(final EdParameterSpec params, final byte[] wBytes) {
    this(params, wBytes, true);
  }

  /**
   * Creates an Ed public key associated with the given parameter values and
   * encoded (public) key data. The decoded point is always checked on whether
   * it is contained in the curve of the given parameters.
   *
   * @param params
   *          The parameter spec for this key.
   * @param wBytes
   *          The encoded w point.
   * @param enableCheck
   *          Not evaluated; the check is always performed.
   */
  private EdPublicKey(final EdParameterSpec params, final byte[] wBytes,
    final boolean enableCheck) {
    if (params == null || wBytes == null) {
      throw new NullPointerException("Either params or wBytes is null!");
    }
    // The encoded point must be exactly keySize / 8 bytes long, e.g. 32 for a 256-bit key size.
    if (wBytes.length != params.getKeySize() >>> 3) {
      throw new IllegalArgumentException(
        "wBytes does not have expected length!");
    }

    try {
      ECPoint w = params.getCurve().decodePoint(wBytes);
      // This constructor checks curve membership no matter what enableCheck says.
      if (!params.getCurve().containsPoint(w)) {
        throw new IllegalArgumentException(
          "w is not contained in the curve!");
      }
      // Fields are set only after decoding and the membership check succeed.
      w_ = w;
      this.wBytes = wBytes;
      params_ = params;
    } catch (DecodingException e) {
      throw new IllegalArgumentException("Unable to decode point w!", e);
    }
    // Because wBytes is already set, createEncodedPublicKey keeps the given encoding instead of
    // re-encoding the point.
    createEncodedPublicKey();
  }
  
  /*
   * (non-Javadoc)
   * @see iaik.security.ec.common.EdKey#getParams()
   */
  @Override
  public EdParameterSpec getParams() {
    return (EdParameterSpec) params_;
  }

  /*
   * (non-Javadoc)
   * @see iaik.security.ec.common.AbstractECPublicKey#decode(byte[])
   */
  @Override
  protected void decode(final byte[] epk) throws InvalidKeyException {
    try {
      encodedPublicKey_ = new OCTET_STRING(epk);

      ASN1Object parameter = public_key_algorithm.getParameter();
      // An absent or ASN.1 NULL parameter is accepted; any other parameter value rejects the key.
      if (parameter != null && !parameter.isA(ASN.NULL)) {
        throw new InvalidKeyException(
          "No EdDSA public key: parameters specified!");
      }

      String oid = public_key_algorithm.getAlgorithm().getID();
      EdParameterSpec usedParams = EdStandardizedParameterFactory
        .getParametersByOID(oid);
      if (usedParams == null) {
        throw new InvalidKeyException("Unknown parameter oid: " + oid);
      }

      byte[] wBytes = (byte[]) encodedPublicKey_.getValue();
      if (wBytes.length != usedParams.getKeySize() >>> 3) {
        throw new InvalidKeyException(
          "wBytes does not have expected length!");
      }

      ECPoint w = usedParams.getCurve().decodePoint(wBytes);

      if (!usedParams.getCurve().containsPoint(w)) {
        // This IllegalArgumentException is wrapped into an InvalidKeyException by the catch below.
        throw new IllegalArgumentException(
          "w is not a point on the curve specified by params!");
        }

      params_ = usedParams;
      w_ = w;
      this.wBytes = wBytes;

    } catch (InvalidKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidKeyException("Invalid EC key!", e);
    }
  }

  /*
   * (non-Javadoc)
   * @see java.security.Key#getAlgorithm()
   */
  @Override
  public String getAlgorithm() {
    if (algorithmName == null) {
      algorithmName = public_key_algorithm.getName();
      if (algorithmName == null) {
        algorithmName = "EdDSA";
      }
    }
    return algorithmName;
  }

  /*
   * (non-Javadoc)
   * @see iaik.security.ec.common.ECKey#getKeyLength()
   */
  @Override
  public int getKeyLength() {
    return getParams().getKeySize();
  }

  /**
   * Updates the encoded public key and algorithm identifier for this public
   * key.
   */
  @Override
  protected void createEncodedPublicKey() {
    EdParameterSpec params = getParams();
    try {
      // The point is encoded only when no encoding is held yet, so an encoding supplied or decoded
      // earlier is kept byte for byte.
      if (wBytes == null) {
        wBytes = params.getCurve().encodePoint(w_);
      }
      public_key_algorithm = params.toAlgorithmID();
      encodedPublicKey_ = new OCTET_STRING(wBytes);
    } catch (Exception e) {
      throw new RuntimeException("Unable to encode key!", e);
    }
    createPublicKeyInfo();
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // The hash and equality checks include the exact encoded bytes as well as whatever the
    // superclass compares.
    return Arrays.hashCode(wBytes) ^ super.hashCode();
  }

  /*
   * (non-Javadoc)
   * @see iaik.security.ec.common.AbstractECPublicKey#
   * equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof EdPublicKey)) {
      return false;
    }
    EdPublicKey other = (EdPublicKey) o;
    if (Arrays.equals(wBytes, other.wBytes) && super.equals(other)) {
      return true;
    }
    return false;
  }

  /**
   * Returns whether this key is valid, i.e., whether this objects w value is a
   * valid point on the basis of its parameter.
   *
   * @return {@code true} if this point is valid and {@code false}
   *         otherwise.
   */
  @Override
  public boolean isValid() {
    /*
     * check point at infinity
     */
    if (ECPoint.POINT_INFINITY == w_) {
      return false;
    }

    EllipticCurve curve = params_.getCurve();
    Field f = curve.getField();
    FieldTypes type = f.getFieldType();
    BigInteger xCoordinate = w_.getAffineX();
    BigInteger yCoordinate = w_.getAffineY();

    if (type == FieldTypes.PRIME_FIELD) {
      BigInteger p = ((ECFieldFp) f).getP();

      /*
       * check coordinate bounds: 0 <= x < p
       */
      if (xCoordinate.signum() < 0 || xCoordinate.compareTo(p) >= 0) {
        return false;
      }
      /*
       * check coordinate bounds: 0 <= y < p
       */
      if ((yCoordinate.signum() < 0) || (yCoordinate.compareTo(p)) >= 0) {
        return false;
      }

      /*
       * check whether w is on the curve
       */
      if (!curve.containsPoint(w_)) {
    	  return false;
      } else {
    	  try {
    		  // Re-decoding the stored bytes must give back w_, so a key whose encoding and point
    		  // disagree is reported invalid.
    		  ECPoint p2 = curve.decodePoint(wBytes);
    		  if (!p2.equals(w_)) {
    			  return false;
        	  }
          } catch (DecodingException e) {
        	  return false;
          }
      }

      // The order check runs only when the provider-wide full check is enabled; it requires that
      // order times w be the point at infinity.
      if (ECCelerate.isNISTSP56AFullCheckEnabled()) {
        /*
         * perform a full check, w.r.t. NIST SP 56A and SP 800-56A
         */
        BigInteger orderN = params_.getOrder();
        ECPoint np = curve.multiplyPoint(w_, orderN);
        if (ECPoint.POINT_INFINITY == np) {
          return true;
        }
        return false;
      }
      /*
       * everything passed successfully
       */
      return true;

    } 
    // Only prime-field curves are handled; any other field type throws.
    throw new UnsupportedOperationException(
      "Not yet supported for field types from prime fields!");
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Ed public key: " + getParams().getAlgorithmName());
    sb.append("\nPoint: ");
    sb.append(Util.toString(w_));
    sb.append("\nPoint (encoded): ");
    sb.append(Util.toString(wBytes));
    sb.append('\n');
    return sb.toString();
  }
  
  /**
   * Gets the w bytes.
   *
   * @return the w bytes
   */
  public byte[] getWBytes() {
    return wBytes;
  }
}
