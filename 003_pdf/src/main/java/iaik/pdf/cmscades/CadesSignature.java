package iaik.pdf.cmscades;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.InvalidContentHashException;
import iaik.cms.SignedData;
import iaik.cms.SignedDataInOutStream;
import iaik.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements a CMS AdvancedElectronicSignature (CAdES) signature. This
 * implementation is based on iaik.cms.SignedData.
 */
public class CadesSignature extends AbstractCadesSignature {


  /**
   * Create this object for the given data to be signed.
   * 
   * @param data The data to be signed.
   * @param mode The signed data mode. 
   *        Possible values: SignedData.IMPLICIT or SignedData.EXPLICIT.
   */
  public CadesSignature(byte[] data, int mode) {
    // Builds a new signature in memory; signatureOutStream_ stays null because there is no earlier
    // encoding to upgrade.
    signedData_ = new SignedData(data, mode);
    mode_ = mode;
    signatureOutStream_ = null;
  }


  /**
   * Parses an existing signature with no mode check and no output stream for an upgraded encoding.
   */
  public CadesSignature(byte[] signature, InputStream signedContent)
      throws CmsCadesException {
    this(signature, signedContent, -1);
  }


  public CadesSignature(byte[] signature, InputStream signedContent, OutputStream newSignatureEncodingStream) 
    throws CmsCadesException {
    this(signature, signedContent, null, -1, newSignatureEncodingStream);
  }
  

  public CadesSignature(byte[] signature, InputStream signedContent, String[] additionalContentDigestAlgs,
      OutputStream newSignatureEncodingStream) throws CmsCadesException {
    this(signature, signedContent, additionalContentDigestAlgs, -1, newSignatureEncodingStream);
  }


  public CadesSignature(byte[] signature, InputStream signedContent, 
                        int signedDataMode) throws CmsCadesException {
    this(signature, signedContent, null, signedDataMode, null);
  }


  /**
   * Main parsing constructor; a signedDataMode of -1 disables the mode check, and a non-null
   * output stream makes the result an upgradable SignedDataInOutStream.
   */
  public CadesSignature(byte[] signature, InputStream signedContent, String[] additionalContentDigestAlgs,
      int signedDataMode, OutputStream newSignatureEncodingStream) throws CmsCadesException {
    try {
      // get additional digest algorithms
      AlgorithmID[] hashAlgs = null;
      // A null or empty list leaves hashAlgs null, so only the signature's own digest algorithms
      // are computed over the content.
      if ((additionalContentDigestAlgs != null) && (additionalContentDigestAlgs.length > 0)) {
        hashAlgs = new AlgorithmID[additionalContentDigestAlgs.length];
        for (int i = 0; i < additionalContentDigestAlgs.length; i++) {
          hashAlgs[i] = AlgorithmID.getAlgorithmID(additionalContentDigestAlgs[i]);
          // Any unknown name aborts construction; no algorithms are silently dropped.
          if (hashAlgs[i] == null) {
            throw new CmsCadesException("Additional digest algorithm " + additionalContentDigestAlgs[i] + " unknown.");
          }
        }
      }
      // initialize signature
      ByteArrayInputStream bis = new ByteArrayInputStream(signature);
      signatureOutStream_ = newSignatureEncodingStream;
      signedData_ = new SignedDataInOutStream(bis, signatureOutStream_, hashAlgs);
      // check mode if provided
      int mode = signedData_.getMode();
      // Checked only after parsing, because the actual mode is known only from the encoded
      // signature.
      if ((signedDataMode != -1) && (signedDataMode != mode)) {
        throw new CmsCadesException("Mode of provided signature does not correspond "
            + "with expected signed data mode.");
      }
      // In explicit mode we have to set the content from the InputStream.
      if (mode == SignedData.EXPLICIT) {
        // A detached signature has no content of its own, so it cannot be verified or re-encoded
        // without the data.
        if (signedContent == null) {
          throw new CmsCadesException("Data has to be specified in explicit mode.");
        }
        // The content must be read to its end so that the digests are computed before signer infos
        // are used.
        signedData_.setInputStream(signedContent);
        InputStream dataRead = signedData_.getInputStream();
        // complete reading data
        byte[] buffer = new byte[2048];
        while (dataRead.read(buffer) > -1);
      // if not in explicit mode, compare provided content (if not null) with contained
      // content
      } else if ((signedContent != null) && (signedContent instanceof ByteArrayInputStream)) {
        // Only the byte-array form is compared; any other stream type passed with embedded content
        // is ignored and only the embedded copy is read.
        InputStream isContained = signedData_.getInputStream();
        ByteArrayOutputStream containedBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream providedBytes = new ByteArrayOutputStream();
        try {
          // read and compare data
          byte[] buffer = new byte[2048];
          int bytesRead;
          // read contained bytes
          while ((bytesRead = isContained.read(buffer)) > -1) {
            containedBytes.write(buffer, 0, bytesRead);
          }
          // read provided bytes
          while ((bytesRead = signedContent.read(buffer)) > -1) {
            providedBytes.write(buffer, 0, bytesRead);
          }
          containedBytes.flush();
          providedBytes.flush();
          // compare bytes
          if (!CryptoUtils.equalsBlock(containedBytes.toByteArray(),
                                      providedBytes.toByteArray())) {
            throw new CmsCadesException(new InvalidContentHashException(
                "Encapsulated CMS content does not match signed content hash!"));
          }

        } finally {
          containedBytes.close();
          providedBytes.close();
        }
      // else do nothing except complete reading data
      } else {
        // The embedded content is drained so that the digests are final before getSignerInfos
        // runs.
        InputStream isContained = signedData_.getInputStream();
        // complete reading data
        byte[] buffer = new byte[2048];
        while (isContained.read(buffer) > -1);
      }
      // get the signer infos.
      getSignerInfos();
    } catch (CMSParsingException e) {
      throw new CmsCadesException("Included CMS signature could not be parsed", e);
    } catch (IOException e) {
      throw new CmsCadesException("Included CMS signature could not be read!", e);
    }
  }


  public CadesSignature(byte[] signature, byte[] signedContent) throws CmsCadesException {
    this(signature, signedContent, -1);
  }


  public CadesSignature(byte[] signature, byte[] signedContent, OutputStream newSignatureEncodingStream) throws CmsCadesException {
    this(signature, signedContent, null, -1, newSignatureEncodingStream);
  }
  

  public CadesSignature(byte[] signature, byte[] signedContent,
      String[] additionalContentDigestAlgs, OutputStream newSignatureEncodingStream)
      throws CmsCadesException {
    this(signature, signedContent, additionalContentDigestAlgs, -1, newSignatureEncodingStream);
  }


  public CadesSignature(byte[] signature, byte[] signedContent, int signedDataMode)
      throws CmsCadesException {
    this(signature, signedContent, null, signedDataMode, null);
  }


  public CadesSignature(byte[] signature, byte[] signedContent,
      String[] additionalContentDigestAlgs, int signedDataMode,
      OutputStream newSignatureEncodingStream) throws CmsCadesException {
    // A null byte array stays null instead of becoming an empty stream, so explicit mode still
    // reports missing data.
    this((signature), ((signedContent != null) ? new ByteArrayInputStream(signedContent) : null),
        additionalContentDigestAlgs, signedDataMode, newSignatureEncodingStream);
  }


  /**
   * Constructs an AbstractSignature object from an encoded signature structure (ContentInfo).
   * 
   * @param encodedContentInfo the encoded ContentInfo containing the signature
   * @throws CmsCadesException if the structure cannot be decoded.
   * @see #getEncodedSignedData()
   */
  public CadesSignature(byte[] encodedContentInfo) throws CmsCadesException {
    // Without content or a mode, this works only for signatures that carry their content; a
    // detached one throws.
    this(encodedContentInfo, (byte[])null, -1);
  }

  
  /**
   * This method encodes the AbstractSignature object
   * 
   * @return encoded AbstractSignature in a byte[].
   * @throws IOException If the signature could not be encoded.
   * @throws CmsCadesException if the signature is an upgraded signature or could not be encoded
   */
  public byte[] getEncodedSignedData() throws IOException, CmsCadesException {
    return encodeSignature();
  }


  /**
   * This method encodes the AbstractSignature object
   *
   * @return encoded AbstractSignature as a byte[].
   * @throws IOException If the signature could not be encoded.
   * @throws CmsCadesException if the signature is an upgraded signature or could not be encoded
   */
  public byte[] encodeSignature() throws IOException, CmsCadesException {
    try {
      // Parsed signatures with an output stream are re-encoded through the upgrade path, not as a
      // plain ContentInfo.
      if (signedData_ instanceof SignedDataInOutStream) {
        throw(new CmsCadesException("This method can't be used for upgraded signatures. " +
                                    "Use encodeUpgradedSignature() instead."));
      }
      ContentInfo ci = new ContentInfo((SignedData)signedData_);
      byte[] encoding = ci.getEncoded();
      return encoding;
    } catch (CMSException e) {
      throw new CmsCadesException("Signed data could not be encoded.", e);
    }
  }
}
