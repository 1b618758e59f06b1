/*
 * Streams a CMS SignedData structure in BER indefinite-length form. The header, with version,
 * digest algorithm set and content type, goes out on the first write, flush or close. Content
 * bytes then pass through a chain of hash engines into either a content writer (implicit) or a
 * discarding stream (explicit). Close appends certificates, revocation information, the signer
 * infos and the end-of-contents markers. SignerInfo objects must be added before the first write,
 * so that their digest algorithms appear in the header and their hash engines see every content
 * byte; the inner DigestVector keeps one entry per algorithm and hands finished digests back
 * through getMessageDigest.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class SignedDataOutputStream extends OutputStream implements PassThroughCloseable {

  /* The debug flag. */
  private static boolean debug = false;

  static {
    // Debug output is on only when both the package-wide debug mode and this class's own flag are
    // set; with the flag false here it stays off.
    debug = DebugCMS.getDebugMode() && debug;
  }

  /** Signals implicit content coding for Signed Data. **/
  public static final int IMPLICIT = 1;

  /** Signals explicit content coding for Signed Data. **/
  public static final int EXPLICIT = 2;

  private ObjectID contentType;

  /**
   * One DigestEntry per distinct digest algorithm, in the order the signer infos first brought
   * them.
   */
  private DigestVector digests;

  /**
   * Raised by updateVersion and addSignerInfo, but only the value present when the header is
   * written reaches the output.
   */
  private int version;

  private CertificateSet certificates;

  private RevocationInfoChoices revocationInfos;

  /**
   * SignerInfo objects, encoded as a set only in close.
   */
  private Vector signerInfos;

  private int mode;
  /**
   * outputStream is the caller's sink; contentStream is the head of the write chain and is
   * replaced by a hashing wrapper each time a new enabled digest is registered.
   */
  private OutputStream outputStream, contentStream;
  private SecurityProvider securityProvider;
  /**
   * Once true, later changes to version or digest algorithms no longer reach the encoding.
   */
  private boolean headerWritten;
  private boolean passThroughClose;
  private boolean closed;

  /**
   * Defaults shared by every public constructor: version 1, implicit mode, empty certificate and
   * revocation sets, and pass-through close on.
   */
  private SignedDataOutputStream() {
    digests = new DigestVector();
    version = 1;
    signerInfos = new Vector();
    mode = IMPLICIT;
    certificates = new CertificateSet();
    revocationInfos = new RevocationInfoChoices();
    passThroughClose = true;
  }


  public SignedDataOutputStream(OutputStream out, int mode) {
    this(out, ObjectID.cms_data, mode, null);
  }

  public SignedDataOutputStream(OutputStream out, ObjectID contentType, int mode) {
    this(out, contentType, mode, null);
  }

  /**
   * contentType must not be null, since it is compared with the data type below.
   */
  public SignedDataOutputStream(OutputStream out, ObjectID contentType, int mode,
      SecurityProvider provider) {
    this();
    if (out == null) {
      throw new NullPointerException("Output stream must not be null!");
    }
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode +
          "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }
    this.contentType = contentType;
    outputStream = out;
    // In explicit mode the content still runs through the hash engines but the bytes themselves
    // are dropped, so only digests and signatures are emitted.
    contentStream = (mode == IMPLICIT)
        ? new DataOutputStream(out, false)
        : new NullOutputStream();
    this.mode = mode;
    // Any content type other than plain data forces version 3 from the start.
    if (!this.contentType.equals(ObjectID.cms_data)) {
      this.version = 3;
    }
    this.securityProvider = provider;
  }

  public void write(byte[] input, int offset, int length) throws IOException {
    checkNotClosed();
    // The header is written lazily, so signer infos and certificates set before the first write
    // still shape it.
    writeHeader();
    contentStream.write(input, offset, length);
  }

  public void write(byte[] input) throws IOException {
    write(input, 0, input.length);
  }

  public void write(int b) throws IOException {
    checkNotClosed();
    // Only the low eight bits of b are written, e.g. 0x1FF becomes the byte 0xFF.
    write(new byte[] {(byte) (b & 0xFF)}, 0, 1);
  }

  public void flush() throws IOException {
    checkNotClosed();
    writeHeader();
    contentStream.flush();
  }

  /**
   * A second close throws IOException rather than doing nothing.
   */
  public void close() throws IOException {
    checkNotClosed();
    // Marked closed before anything is written, so a failure while writing the trailer still
    // blocks further writes.
    closed = true;
    writeHeader();
    // Closing the chain first finishes the content before any trailer bytes follow.
    contentStream.close();
    // write terminations
    if (mode == IMPLICIT) {
      // Two zero bytes are the BER end-of-contents marker; this pair ends the [0] wrapper opened
      // in the header around implicit content.
      outputStream.write(new byte[] {0,0});
    }
    // close SignedData sequence
    outputStream.write(new byte[] {0,0});
    try {
      if (certificates != null && !certificates.isEmpty()) {
        // Certificates go out as [0] and revocation information as [1], each only when non-empty,
        // so an empty set leaves no tag at all.
        outputStream.write(DerCoder.encode(new CON_SPEC(0, certificates.toASN1Object(), true)));
      }
      if (revocationInfos != null && !revocationInfos.isEmpty()) {
        outputStream.write(DerCoder.encode(new CON_SPEC(1, revocationInfos.toASN1Object(), true)));
      }
      // Signer infos are encoded only here, after every content byte has passed the hash engines,
      // so a digest read through getMessageDigest at this point covers the whole content.
      outputStream.write(DerCoder.encode(ASN.createSetOf(signerInfos)));
      // Ends the outer SignedData sequence opened first in the header.
      outputStream.write(new byte[] {0,0});
      // With pass-through close off, the caller's stream stays open for further data after the
      // SignedData.
      if (passThroughClose) {
        outputStream.close();
      }
    } catch (CodingException ce) {
      throw new IOException(ce.toString());
    }
  }

  /**
   * Writes the outer indefinite-length SEQUENCE tag (0x30 0x80), the version INTEGER, the
   * DigestAlgorithms SET, the opening of the encapsulated content info with its type and, in
   * implicit mode, the constructed context tag [0] (0xA0 0x80) that holds the content;
   * headerWritten makes this run at most once.
   */
  private void writeHeader() throws IOException {
    if (!headerWritten) {
      try {
        outputStream.write(new byte[] {0x30, (byte) 0x80});
        outputStream.write(DerCoder.encode(new INTEGER(version)));
        outputStream.write(DerCoder.encode(ASN.createSetOf(digests.getAlgorithms())));
        outputStream.write(new byte[] {0x30, (byte) 0x80});
        outputStream.write(DerCoder.encode(contentType));
        if (mode == IMPLICIT) {
          outputStream.write(new byte[] {(byte) 0xA0, (byte) 0x80});
        }
        headerWritten = true;
      } catch (CodingException ce) {
        throw new IOException(ce.toString());
      }
    }
  }

  public boolean isPassThroughClose() { return passThroughClose; }

  public void setPassThroughClose(boolean passThroughClose) {
    this.passThroughClose = passThroughClose;
  }


  /**
   * Signer infos that already carry their own provider keep it; only those without one inherit
   * this stream's.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    this.securityProvider = provider;
    if (signerInfos != null) {
      Object[] infos = Util.toArray(signerInfos);
      for (int i = 0; i < infos.length; i++) {
        SignerInfo si = (SignerInfo) infos[i];
        if (si.getSecurityProvider() == null) {
          si.setSecurityProvider(securityProvider);
        }
      }
    }
  }

  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Throws NoSuchAlgorithmException if no signer info registered the algorithm, and
   * CMSRuntimeException if the entry has neither a hash engine nor a set value. The first call
   * fixes the value, so call it only after all content is written.
   */
  public byte[] getMessageDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException, CMSRuntimeException {
    return digests.getDigest(algorithm);
  }


  /**
   * Sets this SignedData's message-digest value for the given algorithm.
   *
   * @param algorithm the associated message-digest algorithm.
   * @param value     the message-digest value.
   * @exception NoSuchAlgorithmException if no digest for the given algorithm
   *                                     has been registered.
   */
  public void setMessageDigest(AlgorithmID algorithm, byte[] value) throws
      NoSuchAlgorithmException {
    // A value set here is returned by computeHash instead of reading an engine, which also serves
    // entries registered without hashing, such as those of signer infos that already have a
    // signature value.
    digests.setDigest(algorithm, value);
  }

  /**
   * Sets certificates to this SignedData object.
   * @param certificates the certificates to be set.
   */
  public void setCertificates(Certificate[] certificates) {
    // A null or empty array clears the set rather than replacing the field, so certificates stays
    // non-null for updateVersion and close.
    if ( (certificates == null) || (certificates.length == 0)) {
      this.certificates.removeAllCertificates();
    }
    else {
      this.certificates.setCertificates(certificates);
    }
    updateVersion();
  }

  /**
   * Adds the given certificates to this SignedData.
   * @param certificates the certificates to be added.
   */
  public void addCertificates(Certificate[] certificates) {
    if (certificates != null && certificates.length > 0) {
      this.certificates.addCertificates(certificates);
      updateVersion();
    }
  }

  /**
   * Sets the certificate set of this signed Data object.
   * @param cs the certificateSet to be set.
   */
  public void setCertificateSet(CertificateSet cs) {
    // null clears the current set instead of storing null; a non-null set is kept by reference, so
    // later changes to cs show up in close.
    if (cs == null) {
      this.certificates.removeAllCertificates();
    }
    else {
      this.certificates = cs;
    }
    updateVersion();
  }


  /**
   * Recomputes from scratch: 5 if any other-format certificate or revocation info is present;
   * otherwise 3 or 4 for attribute certificate type 1 or 2, else 3 if any signer info has version
   * 3 or the content type is not data, else 1. Example: data content, type 0 and one version-3
   * signer info: the type check leaves 1, the signer loop raises it to 3.
   */
  private void updateVersion() {
    version = 1;
    if (certificates.containsOtherCertificates() ||
        revocationInfos.containsOtherRevocationInfos()) {
      version = 5;
    } else {
      // update of version required?
      int type = certificates.getAttributeCertificateType();
      if (type == 1) {
        version = 3;
      } else if (type == 2) {
        version = 4;
      }

      if (version < 3) {
        // check signer infos version
        Enumeration enm = signerInfos.elements();
        while (enm.hasMoreElements()) {
          SignerInfo si = (SignerInfo) enm.nextElement();
          if (si.getVersion() == 3) {
            // update to 3
            version = 3;
            break;
          }
        }
      }
      if (version < 3 && !contentType.equals(ObjectID.cms_data)) {
        // a content type other than cms_data requires at least version 3
        version = 3;
      }
    }
  }

  /**
   * Sets the RevocationInfoChoices object of this SignedData object.
   * @param revocationInfos the RevocationInfoChoices to be added
   */
  public void setRevocationInfoChoices(RevocationInfoChoices revocationInfos) {
    // Like setCertificateSet, null clears the existing choices instead of nulling the field.
    if (revocationInfos == null) {
      this.revocationInfos.removeAllRevocationInfos();
    }
    else {
      this.revocationInfos = revocationInfos;
    }
    updateVersion();
  }

  /**
   * Sets the X.509 CRLs of this SignedData object.
   * @param crls the CRLs to be set.
   */
  public void setCRLs(X509CRL[] crls) {
    if ( (crls == null) || (crls.length == 0)) {
      this.revocationInfos.removeAllRevocationInfos();
    }
    else {
      this.revocationInfos.setRevocationInfos(crls);
    }
    updateVersion();
  }

  /**
   * Adds X.509 CRLs to this SignedData object.
   * @param crls the CRLs to be added.
   */
  public void addCRLs(X509CRL[] crls) {
    if (crls != null && crls.length > 0) {
      this.revocationInfos.addRevocationInfos(crls);
      updateVersion();
    }
  }


  /**
  * Sets the array of SignerInfo objects, replacing any already added.
  *
  * @param signerInfos the array of signerInfos.
  * @exception NoSuchAlgorithmException if the implementation of the
  *                                     algorithm is not supported.
  */
  public void setSignerInfos(SignerInfo[] signerInfos) throws NoSuchAlgorithmException {
    // Digest entries and hash wrappers from earlier signer infos stay registered after this clear.
    this.signerInfos.removeAllElements();
    if (signerInfos != null) {
      for (int i = 0; i < signerInfos.length; i++) {
        // Null array elements are skipped.
        if (signerInfos[i] != null) {
          addSignerInfo(signerInfos[i]);
        }
      }
    }
    updateVersion();
  }

  /**
   * Adds a SignerInfo object. If the SignerInfo has no signature value yet,
   * its digest algorithm is registered for hashing the content.
   *
   * @param signerInfo the SignerInfo object to be added.
   * @exception NoSuchAlgorithmException if the implementation of the
   *                                     algorithm is not supported.
   */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    // A CMSException here is rethrown as NoSuchAlgorithmException, keeping only its message.
    try {
      signerInfo.countersign(contentType);
    } catch (CMSException ce) {
      throw new NoSuchAlgorithmException(ce.getMessage());
    }
    signerInfo.setSignedContent(this);
    if (signerInfo.getSecurityProvider() == null) {
      signerInfo.setSecurityProvider(securityProvider);
    }
    AlgorithmID algorithm = signerInfo.getDigestAlgorithm();
    // A hash engine is needed only while the signer info has no signature value; otherwise the
    // algorithm is still listed but its entry stays disabled.
    boolean signature = signerInfo.getSignatureValue() == null;
    boolean digestAdded = digests.addDigest(algorithm, signature);
    // Wraps only when an enabled entry is new or was just switched on, so signer infos with the
    // same algorithm share one engine. Example: two unsigned SHA-256 signer infos wrap once; a
    // signed one followed by an unsigned one first creates a disabled entry, then enables and
    // wraps it.
    if (digestAdded && signature) {
      contentStream = digests.wrapStream(contentStream, false);
    }
    signerInfos.addElement(signerInfo);
    // Only ever raises the version; unlike updateVersion it does not look at certificates.
    if (version < 3 && signerInfo.getVersion() == 3) {
      version = 3;
    }
  }

  private void checkNotClosed() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
  }

  public String toString() {
    return toString(false);
  }

  public String toString(boolean verbose) {

    StringBuffer ret = new StringBuffer();

    ret.append("Version: " + version + "\n");

    AlgorithmID[] d = digests.getAlgorithms();
    if(d.length > 0){
      ret.append("DigestAlgorithms: ");
      for(int i=0; i<d.length; i++){
      ret.append(d[i].getName() + ",");
      }
      // Cuts the comma left after the last algorithm name.
      ret.setLength(ret.length() - 1);
      ret.append("\n");
    }

    ret.append("EncapsulatedContentInfo: {\n");
    StringBuffer subfield = new StringBuffer();
    subfield.append("ContentType: " + contentType.getName());
    subfield.append((mode==IMPLICIT) ? ", content included":", no content");
    subfield.append("\n");
    Utils.printIndented(subfield.toString(), true, ret);

    if(certificates != null && !certificates.isEmpty()){
      ret.append(certificates);
    }

    if(revocationInfos != null && !revocationInfos.isEmpty()){
      ret.append(revocationInfos);
    }

    ret.append("SignerInfos: " + signerInfos.size() + "\n");

    if(verbose){
      int count = 1;
      for(Enumeration en = signerInfos.elements(); en.hasMoreElements();){
      SignerInfo si = (SignerInfo)en.nextElement();
      ret.append("SignerInfo " + count + ": {\n");
      Utils.printIndented(si.toString(verbose), true, ret);
      ret.append("\n}\n");
      count++;
      }
    }

    return ret.toString();
  }

  /**
   * Reads elementCount and elementData directly; entries are matched by algorithm implementation
   * name.
   */
  class DigestVector extends Vector {
    /**
     * Returns true for any newly created entry, whatever its state, and for an existing disabled
     * entry that enabled switches on; a call with enabled false never disables an existing entry.
     */
    boolean addDigest(AlgorithmID algorithm,
                      boolean enabled) {
      boolean digestAdded = false;
      if (!containsDigest(algorithm)) {
        DigestEntry e = new DigestEntry(algorithm);
        e.setEnabled(enabled);
        addElement(e);
        digestAdded = true;
      } else if (enabled) {
        try {
          DigestEntry e = findDigest(algorithm);
          if (!e.isEnabled()) {
            e.setEnabled(enabled);
            digestAdded = true;
          }
        } catch (NoSuchAlgorithmException nsae) {}
      }
      return digestAdded;
    }

    /**
     * Each enabled entry still lacking an engine (every enabled entry when force is true) gets a
     * new engine that becomes the outer stream, so bytes written to the result pass through every
     * engine before reaching os. Any failure to build an engine becomes NoSuchAlgorithmException;
     * a null os is returned unchanged.
     */
    OutputStream wrapStream(OutputStream os, boolean force) throws NoSuchAlgorithmException {
      if (os != null) {
        // The stream's own provider wins; the default provider is used only when none was set.
        SecurityProvider provider = providerOf(SignedDataOutputStream.this);
        if (provider == null) {
          provider = SecurityProvider.getSecurityProvider();
        }
        for (int i = 0; i < elementCount; i++) {
          DigestEntry e = (DigestEntry) elementData[i];
          if (e.isEnabled() && (force || e.engine == null)) {
            try {
              OutputStreamHashEngine hashEngine = provider.getOutputStreamHashEngine(e.
                  algorithm, os);
              e.engine = hashEngine;
              os = hashEngine.getOutputStream();
            } catch (Exception ex) {
              throw new NoSuchAlgorithmException(ex.toString());
            }
          }
        }
      }
      return os;
    }

    /**
     * Includes disabled entries, so algorithms of already-signed signer infos still appear in the
     * header.
     */
    AlgorithmID[] getAlgorithms() {
      AlgorithmID[] algorithms = new AlgorithmID[elementCount];
      for (int i = 0; i < elementCount; i++) {
        algorithms[i] = ((DigestEntry) elementData[i]).algorithm;
      }
      return algorithms;
    }

    byte[] getDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException, CMSRuntimeException {
      return findDigest(algorithm).computeHash();
    }

    void setDigest(AlgorithmID algorithm, byte[] value) throws NoSuchAlgorithmException {
      findDigest(algorithm).setHash(value);
    }

    /**
     * Matching goes through DigestEntry.equals, so any AlgorithmID with the same implementation
     * name finds the entry.
     */
    private DigestEntry findDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException {
      for (int i = 0; i < elementCount; i++) {
        DigestEntry e = (DigestEntry) elementData[i];
        if (e.equals(algorithm)) {
          return e;
        }
      }
      throw new NoSuchAlgorithmException("No such MessageDigest: " + algorithm.getName());
    }

    /**
     * Any exception from the lookup counts as not found.
     */
    boolean containsDigest(AlgorithmID algorithm) {
      try {
        findDigest(algorithm);
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
  }

  /**
   * One algorithm's state: the engine placed in the write chain, the cached or externally set
   * digest, and whether hashing is enabled; entries start enabled.
   */
  class DigestEntry {
    AlgorithmID algorithm;
    OutputStreamHashEngine engine;
    byte[] hash;
    boolean enabled;

    DigestEntry() {
      enabled = true;
    }

    DigestEntry(AlgorithmID algorithm) {
      this();
      this.algorithm = algorithm;
    }

    void setEnabled(boolean state) { enabled = state; }
    boolean isEnabled() { return enabled; }

    /**
     * A value set earlier wins; otherwise the engine's hash is read once and cached, so later
     * writes no longer change the result. When Utils.getShakeOutputLen gives a length n, n bytes
     * are requested and the result must be exactly n long; -1 takes the engine's default output.
     */
    byte[] computeHash () throws CMSRuntimeException {
      if (hash == null) {
        if (engine == null) {
          throw new CMSRuntimeException("MessageDigest engine not initialized yet!");
        }
        if (engine.getOutputStream() == null) {
          throw new CMSRuntimeException(
              "Cannot calculate message digest value. OututStream not set yet!");
        }
        int n = Utils.getShakeOutputLen(algorithm);
        if (n == -1) {
          hash = engine.getHash();
        } else {
          try {
            hash = engine.getHash(n);
          } catch (DigestException ex) {
            throw new CMSRuntimeException("Error calculating hash value: " + ex.toString(), ex);
          }
          if (hash.length != n) {
            throw new CMSRuntimeException("Invalid length (" + hash.length +
                ") of hash value. Must be " + n  + "!");
          }
        }
      }
      return hash;
    }

    void setHash(byte[] hash) {
      this.hash = hash;
    }

    /**
     * Compares implementation names against another entry or an AlgorithmID; anything else, or any
     * exception while reading names, gives false.
     */
    public boolean equals(Object otherObject) {
      try {
        if (otherObject instanceof DigestEntry) {
          return algorithm.getImplementationName().
              equals(((DigestEntry) otherObject).algorithm.getImplementationName());
        } else if (otherObject instanceof AlgorithmID) {
          return algorithm.getImplementationName().
              equals(((AlgorithmID) otherObject).getImplementationName());
        }
        return false;
      } catch (Exception ex) {}
      return false;
    }

    public int hashCode() {
      return algorithm.getAlgorithm().hashCode();
    }
  }

  /**
   * Static accessor through which DigestVector.wrapStream reaches the enclosing stream's provider.
   */
  static SecurityProvider providerOf(SignedDataOutputStream out) {
    return out.securityProvider;
  }

}
