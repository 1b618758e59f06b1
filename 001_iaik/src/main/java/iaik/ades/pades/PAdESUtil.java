package iaik.ades.pades;

import iaik.ades.TimeStamp;
import iaik.ades.cades.CAdESCertificateValidationData;
import iaik.cms.CertificateNotFoundException;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to extract information from PDF files.
 */
public final class PAdESUtil {

    private PAdESUtil() {
        // prevent instantiation of this class
    }

    /**
     * Read document time stamps from the List of DocumentTimestamp objects and return a set of TimeStamp objects.
     * This method verifies the availability and the validity of signing certificates beforehand.
     *
     * @param timestamps the timestamps
     * @return a set of TimeStamp objects
     * @throws PdfSignatureException if a PDF signatures exception occurs
     */
    public static Set<TimeStamp> getDocumentTimeStamps(List<DocumentTimestamp> timestamps) throws PdfSignatureException {

        boolean isValid;

        Set timeStamps = new HashSet<TimeStamp>();
        for (DocumentTimestamp timestamp : timestamps) {
            TimeStampToken tst;
            try {
                tst = timestamp.getDocumentTimeStamp();
                isValid = true;
            } catch (PdfSignatureException e) {
                // Unreadable document time stamps abort the whole call; a verification failure
                // only marks the entry invalid.
                throw e;
            } catch (IOException e) {
                throw new PdfSignatureException(e);
            }

            try {
                tst.verifyTimeStampToken();
                // the imprint over the document's byte range
                timestamp.verifyDocumentTimestamp();
            } catch (TspVerificationException e) {
              isValid = false;
            } catch (CertificateNotFoundException e) {
              isValid = false;
            } catch (PdfSignatureException e) {
              isValid = false;
            } catch (IOException e) {
                throw new PdfSignatureException(e);
            }
            X509Certificate tsaCertificate = (X509Certificate) tst.getSigningCertificate();
            try {
              // Checks that the certificate found in the token matches its signing certificate
              // identifier; a mismatch or a certificate error flags the entry invalid.
              if (!tst.isSigningCertificate(tsaCertificate)) {
                isValid = false;
              }
            } catch (CertificateException e) {
                isValid = false;
            }
            String hashAlgorithm = tst.getHashAlgorithm().getName();
            Date time = tst.getTSTInfo().getGenTime();
            // The original DocumentTimestamp is kept inside the result so extractPOES can read its
            // signing time and LTV data later.
            TimeStamp timestamp2 = new PAdESTStamp(tsaCertificate, new CAdESCertificateValidationData(tst.getSignedData()),
                time, isValid, hashAlgorithm, timestamp);
            timeStamps.add(timestamp2);
        }

        return timeStamps;
    }
}
