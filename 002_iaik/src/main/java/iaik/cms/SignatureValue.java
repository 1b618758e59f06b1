package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Representation of the CMS <code>SignatureValue</code>. According
 * to rfc3852:
 * <blockquote><pre>
 *     SignatureValue ::= OCTET STRING
 * </pre></blockquote>
 * 
 */
public class SignatureValue
{


  // The value
  private byte[] value;

  // The recorded encoding of the value
  private byte[] encodedValue;


  /**
   * Create a signature value.
   * 
   * @param value
   *          The signature value.
   */
  public SignatureValue(byte[] value)
  {
    this.value = value;
  }


  SignatureValue(ASN1Object rawValue) throws CodingException
  {
    // Accepts only an OCTET STRING. No encoding is recorded, so later output is re-encoded from
    // the value.
    this.parseValue(rawValue);
  }


  SignatureValue(InputStream in) throws IOException, CodingException
  {
    this(in, false);
  }


  SignatureValue(InputStream in, boolean record)
      throws IOException, CodingException
  {
    decodeStream(in, record);
  }


  /**
   * Get the signature value.
   * 
   * @return The signature value.
   */
  public byte[] getValue()
  {
    return this.value;
  }


  /**
   * Any other ASN.1 type is rejected before its value is read, so value always comes from an OCTET
   * STRING.
   */
  void parseValue(ASN1Object rawValue) throws CodingException
  {
    if (!rawValue.isA(ASN.OCTET_STRING)) {
      throw new CodingException(
          "Invalid ASN.1 type for signature value. Must be OCTET STRING!");
    }

    this.value = (byte[]) rawValue.getValue();
  }


  void decodeStream(InputStream in, boolean record)
      throws CodingException, IOException
  {
    DerInputStream derIn;
    RecordingInputStream recordIn = null;
    int start = 0;
    // With record set, a RecordingInputStream captures the raw bytes read, so the exact input
    // encoding can be returned later.
    if (record) {
      if (in instanceof RecordingInputStream) {
        // we re-use the given one
        recordIn = (RecordingInputStream) in;
        derIn = recordIn.getDerInputStream();
        // A shared recording stream already holds earlier data. Remembering its size now means
        // only this value's bytes are taken later.
        start = recordIn.getSize();
      } else {
        recordIn = new RecordingInputStream(in, 1024);
        derIn = new DerInputStream(recordIn);
      }
    } else {
      if (in instanceof DerInputStream) {
        derIn = (DerInputStream) in;
      } else {
        derIn = new DerInputStream(in);
      }
    }

    // Both the BER constructed form and the primitive form are accepted. The constructed segments
    // are concatenated into one value.
    if (derIn.nextIsConstructed()) {
      // signature value encoded as constructed OCTET STRING
      DerInputStream octString = derIn.readOctetString();
      this.value = Util.readStream(octString);
    } else {
      // read the primitive OCTET STRING encoding
      this.value = derIn.readOctetStringByteArray();
    }

    if (recordIn != null) {
      // The recorded bytes keep the input's form, constructed or primitive. Re-encoding from value
      // would give the primitive DER form instead.
      this.encodedValue = recordIn.getDataFrom(start);
    }
  }


  /** 
   * Get a ready-to-use ASN1 representation of this object.
   * @return The ASN.1 representation of this object.
   */
  public ASN1Object toASN1Object()
  {
    ASN1Object signatureValue = null;
    // The recorded encoding wins over value, so the original bytes are kept on output. If it
    // cannot be decoded, the code falls back to a fresh OCTET STRING.
    if (this.encodedValue != null) {
      signatureValue = Utils.decodeForProvider(this.encodedValue, null);
    }

    if (signatureValue == null) {
      signatureValue = new OCTET_STRING(this.value);
    }
    return signatureValue;
  }


  /**
   * Get the encoded signature value.
   * 
   * @return The encoded signature value.
   */
  public byte[] getEncoded()
  {
    // Returns the internal recorded array itself, not a copy.
    return (this.encodedValue == null)
        ? DerCoder.encode(toASN1Object())
        : this.encodedValue;
  }


  void clearEncoded()
  {
    // Drops the recorded bytes so that output is rebuilt from value.
    this.encodedValue = null;
  }


  /**
   * Get a string representation of this object.
   * 
   * @return A string representation of this object.
   */
  public String toString()
  {
    return Util.toString(this.value);
  }
}
