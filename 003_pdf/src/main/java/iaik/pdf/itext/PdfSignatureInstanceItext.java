/*
 * Signs or certifies a PDF with iText 5 by appending a new revision, lists the signatures of a
 * document for verification, reads its document security store (DSS), and writes a new DSS
 * followed by a document time stamp. The flow starts with initSign or initVerify: both read the
 * whole source into pdf_ and open reader_ on it, and initSign also opens stamper_ in append mode.
 * Then sign, certify or addArchivalTimestamp writes one revision through MakeSignature with a
 * container built around ContentsSigner. Each of these ends in closeDocument, which resets both
 * init flags, so another init call is needed before the next operation.
 */
package iaik.pdf.itext;

import iaik.cms.SignedData;
import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.DssValidationData;
import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.ContentsSigner;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pdf.signature.PdfSignatureInstance;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfBoolean;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;

/**
 * Signer/verifier class using iText 5: signing and certification, querying signatures and
 * signature details, reading the document security store and adding LTV data with a document
 * time stamp. The signatures themselves are made by {@link ContentsSigner} and
 * checked by the classes of iaik.pdf.signature, as with PDFBox.
 */
public class PdfSignatureInstanceItext extends PdfSignatureInstance {

  // the document given to initSign or initVerify
  private byte[] pdf_;
  /**
   * Opened over pdf_ by open; shared by the signing and verifying paths and closed and dropped by
   * closeDocument.
   */
  private PdfReader reader_;
  // the path given to initVerify, or null
  private String srcPdfPath_;

  /**
   * Created by initSign in append mode; its signature appearance is the one configured by
   * getSignatureAppearance and used by addSignature.
   */
  private PdfStamper stamper_;
  private OutputStream signedPdf_;
  /**
   * True only when initSign opened the destination from a path; then the stream is closed after
   * signing, otherwise it is only flushed and left to the caller.
   */
  private boolean streamIsOwned_;
  private PrivateKey privateKey_;
  private X509Certificate[] certChain_;
  private PdfSignatureParameters params_;
  /**
   * The two flags are cleared together by closeDocument; the signing methods check the first, the
   * verifying ones the second, and getDocumentSecurityStore accepts either.
   */
  private boolean signInitialized_ = false;
  private boolean verifyInitialized_ = false;

  @Override
  public void initSign(String srcPdfPath, byte[] pwd, String destPdfPath, PrivateKey key, Certificate[] chain,
      PdfSignatureParameters params) throws IOException, PdfSignatureException {
    // Canonical files catch paths that differ only in form, such as "dir/../a.pdf" and "a.pdf".
    // Equal paths must be refused because the FileOutputStream in the call below is created, and
    // the file truncated, before the source is read.
    if (new File(srcPdfPath).getCanonicalFile().equals(new File(destPdfPath).getCanonicalFile())) {
      throw new PdfSignatureException("Original file path and destination file path must not be equal!");
    }
    FileInputStream srcPdf = new FileInputStream(srcPdfPath);
    try {
      // The inner initSign sets streamIsOwned_ to false, so it is set to true only after that call
      // returns; the wrapper stream reads the field when it is closed, so it sees true.
      initSign(srcPdf, pwd, new FileOutputStream(destPdfPath), key, chain, params);
      streamIsOwned_ = true;
    } finally {
      // The source can be closed right away because open has already read all of its bytes into
      // pdf_.
      srcPdf.close();
    }
  }

  @Override
  public void initSign(InputStream srcPdf, byte[] pwd, OutputStream destPdf, PrivateKey key, Certificate[] chain,
      PdfSignatureParameters params) throws IOException, PdfSignatureException {
    if (key == null) {
      throw new PdfSignatureException("Signer's private key is required!");
    }
    if (chain == null) {
      throw new PdfSignatureException("At least the signer certificate is required!");
    }
    if (params == null) {
      throw new PdfSignatureException("Parameters are required!");
    }
    // Drops any earlier reader and clears the verify state, so an instance initialized for
    // verifying must be initialized again for that afterwards.
    closeDocument();
    try {
      // The first certificate of the converted chain is taken as the signer's certificate in
      // addSignature.
      certChain_ = Util.convertCertificateChain(chain);
    } catch (CertificateException e) {
      throw new PdfSignatureException("Certificates can't be parsed.", e);
    }
    open(srcPdf, pwd);
    signedPdf_ = destPdf;
    streamIsOwned_ = false;
    // iText closes the stream it writes to, a caller's stream is left open
    OutputStream out = new FilterOutputStream(destPdf) {
      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        // Overridden because FilterOutputStream otherwise writes an array one byte at a time.
        out.write(b, off, len);
      }

      @Override
      public void close() throws IOException {
        if (streamIsOwned_) {
          out.close();
        } else {
          out.flush();
        }
      }
    };
    try {
      // '\0' keeps the PDF version, the null temporary file keeps the output in memory, and true
      // appends the signature as an incremental update, so the original bytes and earlier
      // signatures stay unchanged.
      stamper_ = PdfStamper.createSignature(reader_, out, '\0', null, true);
    } catch (DocumentException e) {
      throw new IOException(e.getMessage(), e);
    }
    privateKey_ = key;
    params_ = params;
    signInitialized_ = true;
  }

  // reads the document; a failure of any kind is reported as invalid password, as with PDFBox
  private void open(InputStream pdf, byte[] pwd) throws IOException {
    // The whole document is kept in memory, because the signature details compute byte ranges over
    // these bytes.
    pdf_ = pdf.readAllBytes();
    try {
      // Any failure of parsing, not only a wrong password, ends up as this IOException.
      reader_ = new PdfReader(pdf_, pwd);
    } catch (Exception e) {
      throw new IOException("Invalid password! " + e.getMessage(), e);
    }
  }

  /**
   * In order to make a visible signature, set its place (setVisibleSignature) and look on the
   * appearance returned here after initSign and before sign or certify.
   * @return the appearance of the signature to be made
   * @throws PdfSignatureException if signing is not initialized
   */
  public SignatureAppearanceSetter getSignatureAppearance() throws PdfSignatureException {
    if (!signInitialized_) {
      throw new PdfSignatureException("Signing not yet initialized!");
    }
    // A new setter is made on each call, but all of them wrap the same iText appearance, so what
    // is set through one reaches addSignature.
    return new SignatureAppearanceSetter(stamper_.getSignatureAppearance());
  }

  @Override
  public void sign() throws PdfSignatureException, IOException {
    addSignature(null, null);
  }

  @Override
  public void certify() throws PdfSignatureException, IOException {
    // Without arguments, certification allows filling forms, applying templates and signing.
    certify(CertificationSignature.ModificationPermission.SignaturesFormsTemplates, null);
  }

  @Override
  public void certify(CertificationSignature.ModificationPermission certificationPermission)
      throws PdfSignatureException, IOException {
    certify(certificationPermission, null);
  }

  @Override
  public void certify(CertificationSignature.ModificationPermission certificationPermission,
      LegalContentAttestation legalAttestation) throws PdfSignatureException, IOException {
    // A null permission is refused here because addSignature would then make an approval signature
    // instead of a certification.
    if (certificationPermission == null) {
      throw new PdfSignatureException("Certifying without modificatonPermission not possible! Use the sign method instead.");
    }
    addSignature(certificationPermission, legalAttestation);
  }

  private void addSignature(CertificationSignature.ModificationPermission permission, LegalContentAttestation attestation)
      throws PdfSignatureException, IOException {
    if (!signInitialized_) {
      throw new PdfSignatureException("Signing not yet initialized!");
    }
    try {
      PdfSignatureAppearance appearance = stamper_.getSignatureAppearance();
      appearance.setReason(params_.getSignatureReason());
      appearance.setLocation(params_.getSignatureLocation());
      appearance.setContact(params_.getSignatureContactInfo());
      // Element 0 of the chain is taken as the signer's certificate.
      appearance.setCertificate(certChain_[0]);
      if (permission != null) {
        // NoModifications maps to no changes allowed, AnnotationsSignaturesFormsTemplates to form
        // filling and annotations, and any other permission, such as SignaturesFormsTemplates, to
        // form filling.
        appearance.setCertificationLevel(
            permission == CertificationSignature.ModificationPermission.NoModifications
                ? PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED
                : permission == CertificationSignature.ModificationPermission.AnnotationsSignaturesFormsTemplates
                    ? PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS
                    : PdfSignatureAppearance.CERTIFIED_FORM_FILLING);
        if (attestation != null) {
          // The Legal dictionary is put into the catalog before signing, so it is written into the
          // signed revision.
          addLegalContentAttestation(attestation);
        }
      }
      boolean sha1 = params_.getSignatureEncoding() == Constants.SubFilter.ADOBE_PKCS7_SHA1;
      boolean cades = params_.getSignatureEncoding() == Constants.SubFilter.ETSI_CADES_DETACHED;
      // room for the signature, estimated as with PDFBox
      int estimatedSize = 700 + params_.getEstimatedLength() + (sha1 ? 20 : 0);
      for (X509Certificate cert : certChain_) {
        estimatedSize += cert.getEncoded().length + (cades ? 190 : 0);
      }
      // The adbe.pkcs7.sha1 encoding gets an IMPLICIT SignedData; every other encoding gets a
      // detached, EXPLICIT one.
      ContentsSigner signer = new ContentsSigner(privateKey_, certChain_, params_,
          sha1 ? SignedData.IMPLICIT : SignedData.EXPLICIT);
      // Any encoding other than adbe.pkcs7.sha1 and CAdES detached is written as
      // adbe.pkcs7.detached.
      PdfName subFilter = sha1 ? PdfName.ADBE_PKCS7_SHA1 : cades ? PdfName.ETSI_CADES_DETACHED
          : PdfName.ADBE_PKCS7_DETACHED;
      // The null type writes no Type entry into the signature dictionary, unlike the document time
      // stamp.
      MakeSignature.signExternalContainer(appearance, container(signer, subFilter, null), estimatedSize);
    } catch (GeneralSecurityException e) {
      throw exception(e);
    } catch (DocumentException e) {
      throw new PdfSignatureException(e.getMessage(), e);
    } finally {
      // The cleanup runs on success and on failure alike: a caller's stream stays open, and since
      // closeDocument clears signInitialized_, each signature needs its own initSign.
      if (streamIsOwned_) {
        signedPdf_.close();
      }
      closeDocument();
    }
  }

  // the Legal dictionary of the catalog, if the attestation is not empty
  private void addLegalContentAttestation(LegalContentAttestation attestation) {
    PdfDictionary legal = new PdfDictionary();
    for (Map.Entry<LegalContentAttestation.ContentType, Integer> entry : attestation.getEntries().entrySet()) {
      legal.put(new PdfName(LegalContentAttestation.getContentName(entry.getKey())), new PdfNumber(entry.getValue()));
    }
    String text = attestation.getAttestationString();
    if (text != null && text.length() != 0) {
      legal.put(new PdfName(LegalContentAttestation.attestation), new PdfString(text, PdfObject.TEXT_UNICODE));
    }
    if (attestation.getOptionalContentFlag()) {
      legal.put(new PdfName(LegalContentAttestation.optionalContent), PdfBoolean.PDFTRUE);
    }
    // The catalog is only changed if the attestation gave at least one entry; markUsed makes iText
    // write the changed catalog into the appended revision, which in append mode holds only
    // changed objects.
    if (legal.size() != 0) {
      reader_.getCatalog().put(new PdfName(Constants.LEGAL), legal);
      stamper_.markUsed(reader_.getCatalog());
    }
  }

  // an iText signature container signing with the given signer
  private static ExternalSignatureContainer container(final ContentsSigner signer,
      final PdfName subFilter, final PdfName type) {
    // sign receives the document bytes outside the Contents and returns the encoded container to
    // embed in them.
    return new ExternalSignatureContainer() {
      @Override
      public byte[] sign(InputStream data) throws GeneralSecurityException {
        try {
          return signer.sign(data);
        } catch (IOException e) {
          // The interface allows only GeneralSecurityException, so the IOException is wrapped here
          // and unwrapped again by exception().
          throw new GeneralSecurityException(e.getMessage(), e);
        }
      }

      @Override
      public void modifySigningDictionary(PdfDictionary signature) {
        // Every signature and time stamp made here gets the Adobe.PPKLite filter; only the
        // SubFilter and Type differ.
        signature.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
        signature.put(PdfName.SUBFILTER, subFilter);
        if (type != null) {
          signature.put(PdfName.TYPE, type);
        }
      }
    };
  }

  // the failure of the signer as IOException (as PDFBox reports it), others as PdfSignatureException
  private static PdfSignatureException exception(GeneralSecurityException e) throws IOException {
    // The cause is thrown as it stands, so signer I/O failures reach the caller as IOException,
    // and the return only happens for other causes.
    if (e.getCause() instanceof IOException) {
      throw (IOException) e.getCause();
    }
    return new PdfSignatureException(e.getMessage(), e);
  }

  @Override
  public void initVerify(String srcPdfPath, byte[] pwd) throws IOException {
    FileInputStream srcPdf = new FileInputStream(srcPdfPath);
    try {
      initVerify(srcPdf, pwd);
    } finally {
      srcPdf.close();
    }
    // Set after the inner call, which sets it to null; addArchivalTimestamp compares it to the
    // destination path.
    srcPdfPath_ = srcPdfPath;
  }

  @Override
  public void initVerify(InputStream srcPdf, byte[] pwd) throws IOException {
    // Clears any signing state, so a pending initSign is abandoned.
    closeDocument();
    open(srcPdf, pwd);
    srcPdfPath_ = null;
    verifyInitialized_ = true;
  }

  @Override
  public PdfSignatureDetails[] getSignatures() throws PdfSignatureException, IOException {
    if (!verifyInitialized_) {
      throw new PdfSignatureException("Verification not yet initialized!");
    }
    AcroFields fields = reader_.getAcroFields();
    List<PdfSignatureDetails> signatures = new ArrayList<PdfSignatureDetails>();
    boolean foundCertSig = false;
    // in the order of the revisions
    for (String name : fields.getSignatureNames()) {
      PdfDictionary signature = fields.getSignatureDictionary(name);
      // RFC 3161 time stamps, signatures with a DocMDP reference and all others become three
      // detail types. Example: a certified document with one approval signature and one document
      // time stamp yields one object of each type.
      if (PdfName.ETSI_RFC3161.equals(signature.getAsName(PdfName.SUBFILTER))) {
        signatures.add(new DocumentTimestampItext(signature, pdf_, name));
      } else if (CertificationSignatureItext.getDocMdpReference(signature) != null) {
        // A second signature with a DocMDP reference makes the whole listing fail.
        if (foundCertSig) {
          throw new PdfSignatureException("more than 1 DocMdp signature reference dictionary included!");
        }
        foundCertSig = true;
        // The catalog's Legal dictionary goes with the certification signature, and is null when
        // the document has none.
        signatures.add(new CertificationSignatureItext(signature, pdf_, name,
            reader_.getCatalog().getAsDict(new PdfName(Constants.LEGAL))));
      } else {
        signatures.add(new ApprovalSignatureItext(signature, pdf_, name));
      }
    }
    return signatures.toArray(new PdfSignatureDetails[0]);
  }

  @Override
  public CertificationSignature getCertificationSignature() throws PdfSignatureException, IOException {
    // Builds the full list, so it throws as getSignatures does, and returns the first
    // certification signature or null if there is none.
    for (PdfSignatureDetails signature : getSignatures()) {
      if (signature instanceof CertificationSignature) {
        return (CertificationSignature) signature;
      }
    }
    return null;
  }

  @Override
  public PadesLTVParameters getDocumentSecurityStore() throws PdfSignatureException, IOException {
    // Either init works, because both leave reader_ open on the document.
    if (!verifyInitialized_ && !signInitialized_) {
      throw new PdfSignatureException("Signature instance not initialized!");
    }
    return readDss(reader_);
  }

  /**
   * @param reader a document
   * @return the validation data of its document security store: the certificates, CRLs and OCSP
   *         responses of the DSS as global data, and those of each VRI entry under the entry's key
   */
  static PadesLTVParameters readDss(PdfReader reader) throws PdfSignatureException, IOException {
    // An anonymous subclass fills the inherited validationData_ map in its instance initializer,
    // so parse errors of the DSS are thrown from this call.
    return new PadesLTVParameters() {
      {
        PdfDictionary dss = reader.getCatalog().getAsDict(PdfName.DSS);
        if (dss != null) {
          CertificateValidationData global = read(dss, PdfName.CERTS, PdfName.CRLS, PdfName.OCSPS);
          addGlobalValidationData(global.getCertificates(), global.getCrls(), global.getOcspResponses());
          PdfDictionary vri = dss.getAsDict(PdfName.VRI);
          // Without a VRI dictionary the loop runs over an empty list; VRI values that are not
          // dictionaries are skipped.
          for (PdfName key : vri != null ? vri.getKeys() : new ArrayList<PdfName>()) {
            if (vri.getAsDict(key) != null) {
              // The key is stored in decoded form, without the name escapes of the PDF.
              validationData_.put(PdfName.decodeName(key.toString()),
                  read(vri.getAsDict(key), PdfName.CERT, PdfName.CRL, PdfName.OCSP));
            }
          }
        }
      }
    };
  }

  private static CertificateValidationData read(PdfDictionary dict, PdfName certs, PdfName crls, PdfName ocsps)
      throws PdfSignatureException, IOException {
    // The DSS itself uses the plural names Certs, CRLs and OCSPs, while VRI entries use Cert, CRL
    // and OCSP.
    return DssValidationData.parse(streams(dict, certs), streams(dict, crls), streams(dict, ocsps));
  }

  // the contents of the streams in the array dict[key]
  private static List<byte[]> streams(PdfDictionary dict, PdfName key) throws IOException {
    List<byte[]> contents = new ArrayList<byte[]>();
    PdfArray array = dict.getAsArray(key);
    for (int i = 0; array != null && i < array.size(); i++) {
      // Indirect references are resolved; array entries that are not streams are skipped, and the
      // bytes are returned with the stream filters decoded.
      PdfObject stream = array.getDirectObject(i);
      if (stream instanceof PRStream) {
        contents.add(PdfReader.getStreamBytes((PRStream) stream));
      }
    }
    return contents;
  }

  @Override
  public void addArchivalTimestamp(String tsaUrl, String username, String password, PadesLTVParameters timestampParams,
      String destPdfPath) throws PdfSignatureException, TspVerificationException, IOException {
    // A null digest algorithm is passed on to ContentsSigner unchanged.
    addArchivalTimestamp(tsaUrl, username, password, timestampParams, destPdfPath, null);
  }

  @Override
  public void addArchivalTimestamp(String tsaUrl, String username, String password, PadesLTVParameters timestampParams,
      String destPdfPath, String digestAlgorithm) throws PdfSignatureException, TspVerificationException, IOException {
    if (!verifyInitialized_) {
      throw new PdfSignatureException("Verification not yet initialized!");
    }
    // This is a plain string comparison; after initVerify with a stream, srcPdfPath_ is null and
    // any path is accepted.
    if (destPdfPath.equals(srcPdfPath_)) {
      throw new PdfSignatureException("Original file path and destination file path must not be equal!");
    }
    if (timestampParams == null) {
      throw new PdfSignatureException("LTV parameters are required!");
    }
    FileOutputStream timestampedPdf = new FileOutputStream(destPdfPath);
    try {
      // Append mode again, so the time stamp becomes a new revision on top of the existing
      // signatures.
      PdfStamper stamper = PdfStamper.createSignature(reader_, timestampedPdf, '\0', null, true);
      // The DSS is written before the time stamp is made, so it lies in the revision the time
      // stamp covers.
      new DssWriter(stamper.getWriter()).write(reader_.getCatalog(), timestampParams);
      // Marks the catalog so that its new DSS reference is written in the appended revision.
      stamper.markUsed(reader_.getCatalog());
      ContentsSigner timeStamper = new ContentsSigner(tsaUrl, username, password, digestAlgorithm);
      // 10000 bytes are reserved for the time stamp token, and the dictionary is typed
      // DocTimeStamp.
      MakeSignature.signExternalContainer(stamper.getSignatureAppearance(),
          container(timeStamper, PdfName.ETSI_RFC3161, PdfName.DOCTIMESTAMP), 10000);
    } catch (GeneralSecurityException e) {
      throw exception(e);
    } catch (DocumentException e) {
      throw new PdfSignatureException(e.getMessage(), e);
    } finally {
      // The file is always closed, and closeDocument clears the verify state, so another
      // initVerify is needed before further calls.
      timestampedPdf.close();
      closeDocument();
    }
  }

  /**
   * Writes the DSS: each certificate, CRL and OCSP response once as stream in the Certs, CRLs and
   * OCSPs arrays (after those of an existing DSS), and VRI entries referring to these streams.
   */
  private static class DssWriter {

    private PdfWriter writer_;
    /**
     * A new dictionary, written as a new object, replaces the catalog's DSS reference; the old
     * one's arrays and VRI entries are copied into it.
     */
    private PdfDictionary dss_ = new PdfDictionary();
    // the streams written, by encoding
    private Map<ByteBuffer, PdfIndirectReference> streams_ = new HashMap<ByteBuffer, PdfIndirectReference>();

    DssWriter(PdfWriter writer) {
      writer_ = writer;
    }

    void write(PdfDictionary catalog, PadesLTVParameters params) throws PdfSignatureException, IOException {
      PdfDictionary old = catalog.getAsDict(PdfName.DSS);
      PdfDictionary vri = new PdfDictionary();
      if (old != null) {
        for (PdfName key : new PdfName[] { PdfName.CERTS, PdfName.CRLS, PdfName.OCSPS }) {
          if (old.getAsArray(key) != null) {
            // The copied arrays hold the references to the old streams, so the old data stays
            // reachable, and new streams are appended after it.
            dss_.put(key, new PdfArray(old.getAsArray(key)));
          }
        }
        if (old.getAsDict(PdfName.VRI) != null) {
          // Old VRI entries are merged first, so a new entry under the same key replaces the old
          // one at the put below.
          vri.merge(old.getAsDict(PdfName.VRI));
        }
      }
      // A null entry adds the data to the global arrays only.
      addAll(null, params.getGlobalValidationData());
      for (Map.Entry<String, CertificateValidationData> entry : params.getValidationData().entrySet()) {
        PdfDictionary vriEntry = new PdfDictionary();
        addAll(vriEntry, entry.getValue());
        vri.put(new PdfName(entry.getKey()), vriEntry);
      }
      // An empty VRI dictionary is left out of the DSS.
      if (vri.size() != 0) {
        dss_.put(PdfName.VRI, vri);
      }
      // addToBody writes dss_ at once, so every array and VRI entry must be complete before this
      // line.
      catalog.put(PdfName.DSS, writer_.addToBody(dss_, false).getIndirectReference());
    }

    private void addAll(PdfDictionary vriEntry, CertificateValidationData data) throws PdfSignatureException, IOException {
      try {
        for (X509Certificate cert : data.getCertificates()) {
          add(vriEntry, PdfName.CERT, PdfName.CERTS, cert.getEncoded());
        }
        for (X509CRL crl : data.getCrls()) {
          add(vriEntry, PdfName.CRL, PdfName.CRLS, crl.getEncoded());
        }
        for (OCSPResponse ocspResponse : data.getOcspResponses()) {
          add(vriEntry, PdfName.OCSP, PdfName.OCSPS, ocspResponse.getEncoded());
        }
      } catch (GeneralSecurityException e) {
        throw new PdfSignatureException("Validation data can't be encoded.", e);
      }
    }

    private void add(PdfDictionary vriEntry, PdfName entryKey, PdfName dssKey, byte[] encoding) throws IOException {
      // ByteBuffer compares by content, so equal encodings share one stream. Example: a CA
      // certificate given globally and in two VRI entries is written once and referenced three
      // times.
      PdfIndirectReference stream = streams_.get(ByteBuffer.wrap(encoding));
      if (stream == null) {
        PdfStream pdfStream = new PdfStream(encoding);
        // The stream is written Flate compressed.
        pdfStream.flateCompress();
        stream = writer_.addToBody(pdfStream, false).getIndirectReference();
        streams_.put(ByteBuffer.wrap(encoding), stream);
        // Only a newly written stream is added to the global array, so each encoding appears there
        // once per write.
        array(dss_, dssKey).add(stream);
      }
      if (vriEntry != null) {
        // A VRI entry refers to the stream whether it was just written or already existed.
        array(vriEntry, entryKey).add(stream);
      }
    }

    /**
     * Creates an empty array under the key on first use, so later adds append to the same array.
     */
    private static PdfArray array(PdfDictionary dict, PdfName key) {
      if (dict.getAsArray(key) == null) {
        dict.put(key, new PdfArray());
      }
      return dict.getAsArray(key);
    }
  }

  @Override
  public void closeDocument() {
    // Only the reader is closed here; stamper_ is dropped without closing, and the three fields
    // are reset so that no later call works on old data.
    if (reader_ != null) {
      reader_.close();
    }
    reader_ = null;
    stamper_ = null;
    pdf_ = null;
    signInitialized_ = false;
    verifyInitialized_ = false;
  }
}
