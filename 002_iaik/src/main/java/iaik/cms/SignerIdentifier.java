/*
 * Identifies the signer of a SignerInfo through the inherited certificate-identifier choice. When
 * decoded with recording on, it keeps the exact input bytes so getEncoded returns them unchanged
 * instead of re-encoding.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;

import java.io.IOException;
import java.io.InputStream;

public class SignerIdentifier extends CertificateIdentifierChoice {

  private byte[] encoded;

  public SignerIdentifier(CertificateIdentifier certIdentifier) {
    super(certIdentifier);
  }

  public SignerIdentifier(ASN1Object signerIdentifier) throws CodingException {
    super(signerIdentifier);
  }

  public SignerIdentifier(InputStream inStream) throws IOException, CodingException {
    super(inStream);
  }

  /**
   * Package-level entry point that turns recording on from the start.
   */
  SignerIdentifier(InputStream inStream, boolean recordDecoding) throws IOException,
      CodingException {
    decode(inStream, recordDecoding);
  }

  public CertificateIdentifier getCertificateIdentifier() {
    return super.getCertificateIdentifier();
  }

  public void decode(InputStream inStream) throws CodingException, IOException {
    decode(inStream, false);
  }

  /**
   * With recording on, an existing RecordingInputStream is reused and marked at its current size,
   * so only the bytes read for this identifier are kept; otherwise a new recorder wraps the input.
   * Without recording, an existing DerInputStream is reused as is.
   */
  public void decode(InputStream inStream, boolean recordDecoding)
      throws CodingException, IOException {
    DerInputStream derIn;
    RecordingInputStream recIn = null;
    Object parent = null;
    int mark = 0;
    if (recordDecoding) {
      if (inStream instanceof RecordingInputStream) {
        recIn = (RecordingInputStream) inStream;
        derIn = recIn.getDerInputStream();
        mark = recIn.getSize();
      } else {
        recIn = new RecordingInputStream(inStream, 200);
        derIn = new DerInputStream(recIn);
      }
    } else {
      derIn = (inStream instanceof DerInputStream)
          ? (DerInputStream) inStream
          : new DerInputStream(inStream);
    }

    super.decode(derIn);
    if (recIn != null) {
      encoded = recIn.getDataFrom(mark);
    }
  }

  /**
   * The recorded bytes are decoded again first; if that yields null, the parent's structure is
   * built instead.
   */
  public ASN1Object toASN1Object() {
    ASN1Object toReturn = null;
    if (encoded != null) {
      toReturn = Utils.decodeForProvider(encoded,
          null);
    }
    if (toReturn == null) {
      toReturn = super.toASN1Object();
    }
    return toReturn;
  }

  public byte[] getEncoded() {
    return (encoded == null)
        ? DerCoder.encode(toASN1Object())
        : encoded;
  }

  /**
   * After this call getEncoded re-encodes from the decoded structure.
   */
  public void clearEncoded() {
    encoded = null;
  }


}
