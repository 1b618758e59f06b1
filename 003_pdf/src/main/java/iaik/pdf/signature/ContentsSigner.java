package iaik.pdf.signature;

import iaik.cms.SignedData;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;

/**
 * Makes the Contents of a PDF signature from the signed byte ranges: a CMS signature with the
 * signer's key, certificate chain and parameters, or, for a document time stamp, a time stamp
 * token of a time stamp authority. It uses no PDF library: the iText implementation signs with
 * it, and PDFBox calls it through {@link iaik.pdf.pdfbox.IAIKSignatureImplementation}.
 */
public class ContentsSigner {

  /**
   * The key fields stay null for time stamps and the TSA fields stay null for CMS signatures; sign
   * chooses the path by tsaUrl_.
   */
  private PrivateKey privateKey_;
  private X509Certificate[] certChain_;
  private PdfSignatureParameters params_;
  private int signedDataMode_;

  // set for document time stamps
  private String tsaUrl_;
  private String tsaUsername_;
  private String tsaPassword_;
  private String digestAlgorithm_;

  /**
   * Signs with a CMS signature.
   * @param privateKey the signer's key
   * @param certChain the signer's certificate chain, signer certificate first
   * @param params the signature parameters
   * @param signedDataMode SignedData.EXPLICIT (detached signature over the byte ranges) or
   *          SignedData.IMPLICIT (adbe.pkcs7.sha1: the SHA-1 digest of the byte ranges is
   *          encapsulated)
   */
  public ContentsSigner(PrivateKey privateKey, X509Certificate[] certChain,
      PdfSignatureParameters params, int signedDataMode) {
    privateKey_ = privateKey;
    certChain_ = certChain;
    params_ = params;
    signedDataMode_ = signedDataMode;
  }

  /**
   * Makes document time stamps.
   * @param tsaUrl the URL of the time stamp authority
   * @param username user name for HTTP basic authentication, or null
   * @param password password for HTTP basic authentication, or null
   * @param digestAlgorithm the imprint digest algorithm, or null for SHA-256
   */
  public ContentsSigner(String tsaUrl, String username, String password, String digestAlgorithm) {
    tsaUrl_ = tsaUrl;
    tsaUsername_ = username;
    tsaPassword_ = password;
    digestAlgorithm_ = digestAlgorithm;
  }

  /**
   * @param content the signed byte ranges
   * @return the encoded CMS signature (ContentInfo) or time stamp token
   * @throws IOException if the signature or time stamp can't be made
   */
  public byte[] sign(InputStream content) throws IOException {
    try {
      // A non-null TSA URL selects the time stamp path: the content is hashed and sent to the TSA,
      // and no key is used.
      if (tsaUrl_ != null) {
        return TimeStampTokenUtil.getTimeStampTokenWithHashing(content, digestAlgorithm_, tsaUrl_, tsaUsername_,
            tsaPassword_).getEncoded();
      }
      // read with a full buffer: iText's range stream ends a read of zero bytes with -1
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int read; (read = content.read(buffer)) != -1;) {
        bytes.write(buffer, 0, read);
      }
      // The whole signed range is held in memory before signing.
      byte[] data = bytes.toByteArray();
      // For adbe.pkcs7.sha1 the 20-byte SHA-1 digest becomes the encapsulated content instead of
      // the document bytes.
      if (signedDataMode_ == SignedData.IMPLICIT) {
        data = MessageDigest.getInstance("SHA-1").digest(data);
      }
      CadesSignature signature = new CadesSignature(data, signedDataMode_);
      signature.addSignerInfo(privateKey_, certChain_, params_);
      return signature.encodeSignature();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException((tsaUrl_ != null ? "Time stamp" : "Signature") + " could not be created: " + e.getMessage(), e);
    }
  }
}
