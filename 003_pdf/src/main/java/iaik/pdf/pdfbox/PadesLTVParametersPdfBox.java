package iaik.pdf.pdfbox;

import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.DssValidationData;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.PdfSignatureException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * The long term validation data of a document, read with PDFBox from its document security store
 * (DSS): the certificates, CRLs and OCSP responses of the DSS as global data, and those of each VRI
 * entry under the entry's key.
 */
public class PadesLTVParametersPdfBox extends PadesLTVParameters {

  /**
   * @param document the document
   * @throws PdfSignatureException if a certificate, CRL or OCSP response can't be parsed
   * @throws IOException if a stream can't be read
   */
  public PadesLTVParametersPdfBox(PDDocument document) throws PdfSignatureException, IOException {
    // Without a DSS the constructor returns early and no validation data is added.
    COSDictionary dss = document.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("DSS"));
    if (dss == null) {
      return;
    }
    // The DSS uses plural keys (Certs, CRLs, OCSPs), while VRI entries use singular ones (Cert,
    // CRL, OCSP).
    CertificateValidationData global = read(dss, "Certs", "CRLs", "OCSPs");
    addGlobalValidationData(global.getCertificates(), global.getCrls(), global.getOcspResponses());
    COSDictionary vri = dss.getCOSDictionary(COSName.getPDFName("VRI"));
    if (vri != null) {
      for (COSName key : vri.keySet()) {
        COSBase entry = vri.getDictionaryObject(key);
        // VRI entries that are not dictionaries are skipped silently.
        if (entry instanceof COSDictionary) {
          validationData_.put(key.getName(), read((COSDictionary) entry, "Cert", "CRL", "OCSP"));
        }
      }
    }
  }

  private static CertificateValidationData read(COSDictionary dict, String certs, String crls, String ocsps)
      throws PdfSignatureException, IOException {
    return DssValidationData.parse(streams(dict, certs), streams(dict, crls), streams(dict, ocsps));
  }

  // the contents of the streams in the array dict[key]
  private static List<byte[]> streams(COSDictionary dict, String key) throws IOException {
    List<byte[]> contents = new ArrayList<byte[]>();
    COSBase array = dict.getDictionaryObject(key);
    // A missing key or a non-array value gives an empty list, not an error.
    for (int i = 0; array instanceof COSArray && i < ((COSArray) array).size(); i++) {
      COSBase stream = ((COSArray) array).getObject(i);
      // Array elements that are not streams are skipped.
      if (stream instanceof COSStream) {
        // createInputStream applies the stream's filters, so the list holds decoded bytes.
        InputStream in = ((COSStream) stream).createInputStream();
        try {
          contents.add(in.readAllBytes());
        } finally {
          // Closed in finally so the stream is released even if reading fails.
          in.close();
        }
      }
    }
    return contents;
  }
}
