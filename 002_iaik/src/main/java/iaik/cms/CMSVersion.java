package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * This class represents the version of the CMS.
 * CMS versions are integers between 0 and 5.
 */
public class CMSVersion {

  /**
   * The CMS version number.
   */
  private int version;

  /**
   * The encoded format of this type.
   */
  private byte[] encoded;

  /**
   * Constructor.
   * @param version the CMS version number.
   */
  public CMSVersion(int version) {
    // Only values 0 to 5 are accepted here; the ASN.1 and DER parsing paths below do not apply
    // this range check, so decoded instances may hold any int.
    if (!(version >= 0 && version <= 5)) {
      throw new IllegalArgumentException("Invalid CMS version number: (" + version + ". Must be between 0 and 5!");
    }
    this.version = version;
  }

  /**
   * Creates a CMSVersion instance from the specified ASN.1 object.
   *
   * @param asn1 the ASN.1 object representing the version
   * @throws CodingException if the given object does not contain a valid version
   */
  CMSVersion(ASN1Object asn1) throws CodingException {
    parseASN1(asn1);
  }

  /**
   * Creates a CMSVersion instance from DER encoded version data.
   *
   * @param inputStream stream containing the DER encoded version data
   * @throws IOException if the InputStream cannot be read
   * @throws CodingException if parameters by the given stream are not in DER format
   */
  CMSVersion(InputStream inputStream) throws IOException, CodingException {
    this(inputStream, false);
  }

  /**
   * Creates a CMSVersion instance from DER encoded version data.
   *
   * @param inputStream   stream containing the DER encoded version data
   * @param preserveBytes true if the original encoding should be preserved; false otherwise
   * @throws IOException    if the InputStream cannot be read
   * @throws CodingException if parameters by the given stream are not in DER format
   */
  CMSVersion(InputStream inputStream, boolean preserveBytes) throws IOException, CodingException {
    parseDer(inputStream, preserveBytes);
  }

  /**
   * Returns the CMS version number.
   *
   * @return the version
   */
  public int getVersion() {
    return version;
  }

  /**
   * Parses the ASN.1 representation of this object.
   *
   * @param asn1 an ASN1Object representing the version
   * @throws CodingException if the provided object does not contain a valid version
   */
  void parseASN1(ASN1Object asn1) throws CodingException {
    if (asn1.isA(ASN.INTEGER)) {
      // intValue() keeps only the low 32 bits of the INTEGER, so a large encoded value wraps
      // silently instead of being rejected.
      version = ((BigInteger) asn1.getValue()).intValue();
    } else {
      throw new CodingException("Invalid ASN.1 type for version. Must be INTEGER!");
    }
  }

  /**
   * Parses the ASN.1 DER representation of this object.
   *
   * @param is            an InputSteam containing the DER form of the
   *                      version
   * @param preserveBytes true if the original encoding should be preserved; false otherwise
   * @throws IOException    if the InputStream cannot be read
   * @throws CodingException if parameters by the given stream are not in DER format
   */
  void parseDer(InputStream is, boolean preserveBytes) throws CodingException, IOException {
    RecordingInputStream ris = null;
    int startPos = 0;
    DerInputStream dis;

    // With preserveBytes the bytes read are recorded so that getEncoded() can return them
    // unchanged instead of re-encoding the version.
    if (preserveBytes) {
      // A caller's RecordingInputStream is reused so its recording continues; startPos marks where
      // this version begins in what it has already recorded.
      if (is instanceof RecordingInputStream) {
        ris = (RecordingInputStream) is;
        dis = ris.getDerInputStream();
        startPos = ris.getSize();
      } else {
        // A fresh recorder starts at position 0, so startPos stays 0 and the whole recording is
        // the version encoding.
        ris = new RecordingInputStream(is, 10);
        dis = new DerInputStream(ris);
      }
    } else {
      dis = (is instanceof DerInputStream) ? (DerInputStream) is
          : new DerInputStream(is);
    }

    version = dis.readInteger().intValue();
    // encoded is set only when recording was requested; otherwise it stays null and encodings are
    // rebuilt from version.
    if (ris != null) {
      encoded = ris.getDataFrom(startPos);
    }
  }

  /**
   * Returns the ASN.1 representation of this object.
   *
   * @return the version as an ASN1Object
   */
  public ASN1Object toASN1Object() {
    ASN1Object asn1Object = null;
    // The preserved bytes are preferred so a round trip keeps the exact original encoding; a null
    // result from decoding falls back to a fresh INTEGER.
    if (encoded != null) {
      asn1Object = Utils.decodeForProvider(encoded, null);
    }
    if (asn1Object == null) {
      asn1Object = new INTEGER(version);
    }
    return asn1Object;
  }

  /**
   * Get the encoded representation of this type. If no encoded data are available, the
   * object is encoded on the fly and returned.
   * @return the encoded version.
   */
  public byte[] getEncoded() {
    // Returns the cached array itself when present, so a caller changing it changes what this
    // object later writes.
    return (encoded == null) ? DerCoder.encode(toASN1Object()) : encoded;
  }

  /**
   * Clears the encoded version of this type.
   * The next time this type is encoded, a new encoded instance is computed.
   */
  public void clearEncoded() {
    encoded = null;
  }

  /**
   * Get a string representation.
   * @return A string representation of this type.
   */
  public String toString() {
    return String.valueOf(version);
  }
}
