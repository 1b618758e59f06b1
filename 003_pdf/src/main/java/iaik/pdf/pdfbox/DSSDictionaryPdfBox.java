package iaik.pdf.pdfbox;

import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.signature.PdfSignatureException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Adds validation data to the document security store (DSS) of a document, to be written with
 * the next incremental save: each certificate, CRL and OCSP response once as stream in the Certs,
 * CRLs and OCSPs arrays, and VRI entries referring to these streams.
 */
class DSSDictionaryPdfBox {

  private PDDocument document_;

  private COSDictionary dss_;

  // the streams added, by encoding
  private Map<ByteBuffer, COSStream> streams_ = new HashMap<ByteBuffer, COSStream>();

  /**
   * @param document the document; its DSS is created if there is none
   */
  DSSDictionaryPdfBox(PDDocument document) {
    document_ = document;
    COSDictionary catalog = document.getDocumentCatalog().getCOSObject();
    // An existing DSS is reused, and new streams are appended to its arrays.
    dss_ = catalog.getCOSDictionary(COSName.getPDFName("DSS"));
    if (dss_ == null) {
      dss_ = new COSDictionary();
      catalog.setItem(COSName.getPDFName("DSS"), dss_);
    }
    // An incremental save writes only objects marked for update. Both the catalog and the DSS are
    // marked so that the DSS and its reference are written.
    catalog.setNeedToBeUpdated(true);
    dss_.setNeedToBeUpdated(true);
  }

  void addGlobalCertificates(X509Certificate[] certificates) throws PdfSignatureException, IOException {
    addAll(null, certificates, null, null);
  }

  void addGlobalCRLs(X509CRL[] crls) throws PdfSignatureException, IOException {
    addAll(null, null, crls, null);
  }

  void addGlobalOCSPs(OCSPResponse[] ocspResponses) throws PdfSignatureException, IOException {
    addAll(null, null, null, ocspResponses);
  }

  /**
   * @param key the VRI key: the upper case hex SHA-1 hash of the signature the data is for
   * @param validationData the certificates, CRLs and OCSP responses for it
   */
  void addVRIEntry(String key, CertificateValidationData validationData) throws PdfSignatureException, IOException {
    COSDictionary entry = new COSDictionary();
    addAll(entry, validationData.getCertificates(), validationData.getCrls(), validationData.getOcspResponses());
    // The VRI dictionary is created if absent. An entry with the same key replaces an earlier one.
    item(dss_, "VRI", new COSDictionary()).setItem(COSName.getPDFName(key), entry);
  }

  // adds the values to the global arrays and, if entry is given, to its Cert, CRL and OCSP arrays
  private void addAll(COSDictionary entry, X509Certificate[] certificates, X509CRL[] crls,
      OCSPResponse[] ocspResponses) throws PdfSignatureException, IOException {
    try {
      // Null arrays are skipped, which is why the global adders pass null for the other kinds.
      for (int i = 0; certificates != null && i < certificates.length; i++) {
        add(entry, "Cert", "Certs", certificates[i].getEncoded());
      }
      for (int i = 0; crls != null && i < crls.length; i++) {
        add(entry, "CRL", "CRLs", crls[i].getEncoded());
      }
      for (int i = 0; ocspResponses != null && i < ocspResponses.length; i++) {
        add(entry, "OCSP", "OCSPs", ocspResponses[i].getEncoded());
      }
    } catch (CertificateEncodingException e) {
      throw new PdfSignatureException("Certificate can't be encoded.", e);
    } catch (CRLException e) {
      throw new PdfSignatureException("CRL can't be encoded.", e);
    }
  }

  private void add(COSDictionary entry, String entryKey, String globalKey, byte[] encoding) throws IOException {
    // ByteBuffer keys compare contents, so each encoding becomes one stream. A repeated one is
    // only referenced again from the entry.
    COSStream stream = streams_.get(ByteBuffer.wrap(encoding));
    if (stream == null) {
      stream = document_.getDocument().createCOSStream();
      // The encoding is stored Flate compressed, and close finishes the stream.
      OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE);
      out.write(encoding);
      out.close();
      streams_.put(ByteBuffer.wrap(encoding), stream);
      item(dss_, globalKey, new COSArray()).add(stream);
    }
    if (entry != null) {
      item(entry, entryKey, new COSArray()).add(stream);
    }
  }

  // dict[key], set to empty if absent; marked to be written
  @SuppressWarnings("unchecked")
  private static <T extends COSBase> T item(COSDictionary dict, String key, T empty) {
    // getDictionaryObject resolves indirect references. The value has to be an array or a
    // dictionary, and other types fail the cast.
    COSBase value = dict.getDictionaryObject(key);
    if (value == null) {
      value = empty;
      dict.setItem(key, value);
    }
    // A modified array or dictionary must be marked, otherwise the incremental save leaves out the
    // added references.
    if (value instanceof COSArray) {
      ((COSArray) value).setNeedToBeUpdated(true);
    } else {
      ((COSDictionary) value).setNeedToBeUpdated(true);
    }
    return (T) value;
  }
}
