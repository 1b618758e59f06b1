package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;

/**
 * This class represents the originators public key.
 * 
 * Definition:
 * 
 * <pre>
 * OriginatorPublicKey ::= SEQUENCE {
 *   algorithm AlgorithmIdentifier,
 *   publicKey BIT STRING
 * }
 * </pre>
 * 
 * 
 */
public class OriginatorPublicKey implements KeyIdentifier {

  /**
   * The public key of the originator.
   */
  private PublicKey publicKey;

  /**
   * The security provider to use.
   */
  private SecurityProvider securityProvider;

  /**
   * Create a new (empty) <code>OriginatorPublicKey</code>.
   */
  public OriginatorPublicKey() {
  }

  /**
   * Initialize this OriginatorPublicKey with an existing public key.
   * 
   * @param publicKey
   *          the public key of the originator.
   * @throws IllegalArgumentException
   *           if the public key is <code>null</code>.
   */
  public OriginatorPublicKey(final PublicKey publicKey) {
    // Rejecting null here keeps equals, hashCode and toString, which call publicKey directly, from
    // failing on this path.
    if (publicKey == null) {
      throw new IllegalArgumentException("Cannot create a OriginatorPublicKey. Missing public key!");
    }
    this.publicKey = publicKey;
  }

  /**
   * Create a new OriginatorPublicKey from the given ASN.1 object.
   * 
   * @param source
   *          the DER encoded source.
   * @throws CodingException
   *           if the given object is malformed.
   */
  public OriginatorPublicKey(ASN1Object source) throws CodingException {
    decode(source);
  }

  /**
   * Create a new OriginatorPublicKey from the given ASN.1 object.
   * 
   * @param source
   *          the DER encoded source.
   * @param provider
   *          the provider to decode the key.
   * 
   * @throws CodingException
   *           if the given object is malformed.
   */
  public OriginatorPublicKey(ASN1Object source, SecurityProvider provider) throws CodingException {
    this.securityProvider = provider;
    decode(source);
  }

  /**
   * Get the public key of the originator.
   * 
   * @return the public key of the originator.
   */
  public PublicKey getPublicKey() {
    return publicKey;
  }

  /**
   * Decode the given OriginatorPublicKey field.
   * 
   * @param source
   *          the DER encoded source.
   * @throws CodingException
   *           if the given object is malformed.
   */
  public void decode(ASN1Object source) throws CodingException {

    // The instance provider, when set, wins over the global default for key decoding.
    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    try {
      // The provider parses the algorithm and BIT STRING into a key, and its errors come back as
      // CodingException.
      this.publicKey = provider.getOriginatorPublicKey(source);
    } catch (CMSException ex) {
      throw new CodingException(ex.getMessage());
    }
  }

  /**
   * Encode.
   * 
   * @return the ASN.1 representation of this <code>OriginatorPublicKey</code>.
   * @throws CodingException
   *           if the public key cannot be encoded.
   */
  public ASN1Object toASN1Object() throws CodingException {

    SecurityProvider provider = securityProvider;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    try {
      return provider.getASN1OriginatorPublicKey(publicKey);
    } catch (CMSException ex) {
      throw new CodingException("Cannot get ASN.1 representation of public key: " + ex.toString());
    }
  }

  @Override
  public boolean equals(final Object another) {
    if (this == another) {
      return true;
    }
    if (!(another instanceof OriginatorPublicKey)) {
      return false;
    }
    OriginatorPublicKey opk = (OriginatorPublicKey) another;

    // Keys are compared by their encodings, so equal keys from different providers still match;
    // the other key must not be null.
    return CryptoUtils.equalsBlock(publicKey.getEncoded(), opk.getPublicKey().getEncoded());
  }

  @Override
  public int hashCode() {
    // ESDH keys hash on the Y value alone and not on their encoding, which assumes such keys
    // implement DHPublicKey.
    if (publicKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
      return ((DHPublicKey) publicKey).getY().hashCode();
    }
    return Util.calculateHashCode(publicKey.getEncoded());
  }

  /**
   * Get the type as specified in the interface.
   * 
   * @return 4, the OriginatorPublicKey type
   */
  public int getKeyIdType() {
    // 4 is the key identifier type that distinguishes an OriginatorPublicKey from the certificate
    // identifier types 0 and 1.
    return 4;
  }

  /**
   * Get the type as String as specified in the interface.
   * 
   * @return the String "OriginatorPublicKey"
   */
  public String getKeyIdTypeName() {
    return "OriginatorPublicKey";
  }

  /**
   * Get a String representation of this OriginatorPublicKey.
   * 
   * @return a String representation of this OriginatorPublicKey
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(publicKey.getAlgorithm() + "key:\n");
    buffer.append(publicKey);
    return buffer.toString();
  }
}
