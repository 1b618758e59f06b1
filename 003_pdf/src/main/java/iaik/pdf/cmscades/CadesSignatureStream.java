package iaik.pdf.cmscades;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataInOutStream;
import iaik.cms.SignedDataStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements a CMS AdvancedElectronicSignature (CAdES) signature. This implementation is based on
 * iaik.cms.SignedDataStream.
 */
public class CadesSignatureStream extends AbstractCadesSignature {

  /**
   * Create this object for the given data to be signed.
   * 
   * @param data The data to be signed as a stream.
   * @param mode The signed data mode. 
   *        Possible values: SignedData.IMPLICIT or SignedData.EXPLICIT.
   */
  public CadesSignatureStream(InputStream data, int mode) {
    // As in CadesSignature, a freshly built signature has no upgrade output stream.
    signedData_ = new SignedDataStream(data, mode);
    mode_ = mode;
    signatureOutStream_ = null;
  }


  public CadesSignatureStream(InputStream signature, InputStream signedContent)
      throws CmsCadesException {
    this(signature, signedContent, -1);
  }


  public CadesSignatureStream(InputStream signature, InputStream signedContent, OutputStream newSignatureEncodingStream)
      throws CmsCadesException {
    this(signature, signedContent, null, -1, newSignatureEncodingStream);
  }


  public CadesSignatureStream(InputStream signature, InputStream signedContent,
      String[] additionalContentDigestAlgs,
      OutputStream newSignatureEncodingStream) throws CmsCadesException {
    this(signature, signedContent, additionalContentDigestAlgs, -1, newSignatureEncodingStream);
  }


  public CadesSignatureStream(InputStream signature, InputStream signedContent, 
                              int signedDataMode) throws CmsCadesException {
    this(signature, signedContent, null, signedDataMode, null);
  }


  /**
   * Stream counterpart of the CadesSignature parser; there is no comparison of provided and
   * embedded content here.
   */
  public CadesSignatureStream(InputStream signature, InputStream signedContent,
      String[] additionalContentDigestAlgs,
      int signedDataMode, OutputStream newSignatureEncodingStream) throws CmsCadesException {
    try {
      signatureOutStream_ = newSignatureEncodingStream;

      AlgorithmID[] hashAlgs = null;
      if ((additionalContentDigestAlgs != null) && (additionalContentDigestAlgs.length > 0)) {
        hashAlgs = new AlgorithmID[additionalContentDigestAlgs.length];
        for (int i = 0; i < additionalContentDigestAlgs.length; i++) {
          hashAlgs[i] = AlgorithmID.getAlgorithmID(additionalContentDigestAlgs[i]);
          if (hashAlgs[i] == null) {
            throw new CmsCadesException("Additional digest algorithm " + additionalContentDigestAlgs[i] + " unknown.");
          }
        }
      }
      // The parser is always a SignedDataInOutStream, so encodeSignature always refuses objects
      // made by this constructor.
      SignedDataStream signedDataStream = new SignedDataInOutStream(signature, signatureOutStream_, hashAlgs);
      // check mode if provided
      int mode = signedDataStream.getMode();
      if ((signedDataMode != -1) && (signedDataMode != mode)) {
        throw new CmsCadesException("Mode of provided signature does not correspond "
            + "with expected signed data mode.");
      }
      // In explicit mode we have to set the content from the InputStream.
      if (mode == SignedDataStream.EXPLICIT) {
        if (signedContent == null) {
          throw new CmsCadesException("Data has to be specified in explicit mode.");
        }
        // The content stream is consumed completely here; the caller cannot read it again.
        signedDataStream.setInputStream(signedContent);
        InputStream data = signedDataStream.getInputStream();
        // complete reading data
        byte[] buffer = new byte[2048];
        while (data.read(buffer) > -1);
     // if not in explicit mode, do nothing except complete reading data 
      } else {
        InputStream isContained = signedDataStream.getInputStream();
        // complete reading data
        byte[] buffer = new byte[2048];
        while (isContained.read(buffer) > -1);
      }
      // Assigned only after the content has been drained, so a failure leaves signedData_ unset.
      signedData_ = signedDataStream;
      // get the signer infos.
      getSignerInfos();
    } catch (CMSParsingException e) {
      throw new CmsCadesException("Included CMS signature could not be parsed", e);
    } catch (IOException e) {
      throw new CmsCadesException("Included CMS signature could not be read!", e);
    }
  }


  /**
   * Constructs a AbstractSignature object from an encoded signature structure (ContentInfo).
   * 
   * @param encodedContentInfo InputStream containing the encoded ContentInfo object.
   * @throws CmsCadesException If the structure cannot be decoded.
   * @see #getEncodedSignedDataStream()
   */
  public CadesSignatureStream(InputStream encodedContentInfo) throws CmsCadesException {
    // Only for signatures that carry their content; explicit mode throws because no data is given.
    this(encodedContentInfo, null, -1);
  }
  

  /**
   * This method encodes the AbstractSignature object
   * 
   * @return encoded AbstractSignature in a ByteArrayOutputStream.
   * @throws IOException If the signature could not be encoded.
   * @throws CmsCadesException if the signature is an upgraded signature or could not be encoded
   */
  public ByteArrayOutputStream getEncodedSignedDataStream() throws IOException, CmsCadesException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    encodeSignature(os);
    return os;
  }


  /**
   * This method encodes the AbstractSignature object to the specified stream.
   * 
   * @param os The stream to which the signature should be encoded.
   * @throws IOException If the signature could not be encoded.
   * @throws CmsCadesException if output stream is null, the signature is an upgraded signature or
   *           could not be encoded.
   */
  public void encodeSignature(OutputStream os) throws IOException, CmsCadesException {
    if (os == null) {
      throw new CmsCadesException("Output stream must not be null.");
    }
    // make sure that content is completely read in explicit mode
    if (mode_ == SignedDataStream.EXPLICIT) {
      // Stops at a read of 0 as well as -1, unlike the constructors' loops, which stop only at -1.
      InputStream dataIs = signedData_.getInputStream();
      byte[] buf = new byte[2048];
      while (dataIs.read(buf) > 0);
    }
    // The block size is set before the type check, so an upgraded signature is changed even though
    // it then throws.
    signedData_.setBlockSize(2048);
    if (signedData_ instanceof SignedDataInOutStream) {
      throw(new CmsCadesException("This method can't be used for upgraded signatures. " +
                                  "Use encodeUpgradedSignature() instead."));
    }
    ContentInfoStream ci = new ContentInfoStream(signedData_);
    try {
      ci.writeTo(os);
    } catch (CMSException e) {
      throw new CmsCadesException("Signed data object could not be encoded.", e);
    }
    // The caller's stream is flushed but not closed.
    os.flush();
  }
  
}
