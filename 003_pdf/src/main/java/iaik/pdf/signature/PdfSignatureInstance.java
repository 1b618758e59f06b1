package iaik.pdf.signature;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.cms.SecurityProvider;
import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * Abstract general class for using the signature functionalities of the corresponding library.
 */
public abstract class PdfSignatureInstance {

   //=============================================== sign ===============================================


   /**
    * Init for creating a signature.
    * @param srcPdfPath Path to the source PDF file.
    * @param pwd Password of the PDF (null if it is not encrypted).
    * @param destPdfPath Path to the signed PDF file.
    * @param key Private key for PDF signature.
    * @param chain Signing certificate chain.
    * @param pdfSignParams Parameters for signature creation.
    * @throws IOException
    * @throws PdfSignatureException
    */
   public abstract void initSign(String srcPdfPath, byte[] pwd, String destPdfPath,
                                 PrivateKey key, Certificate[] chain, PdfSignatureParameters pdfSignParams)
                                 throws IOException, PdfSignatureException;

   /**
    * Init for creating a signature.
    * @param srcPdf InputStream for reading the PDF.
    * @param pwd Password of the PDF (null if it is not encrypted).
    * @param destPdf OutputStream for writing the signed PDF.
    * @param key Private key for PDF signature.
    * @param chain Signing certificate chain.
    * @param pdfSignParams Parameters for signature creation.
    * @throws IOException
    * @throws PdfSignatureException
    */
   public abstract void initSign(InputStream srcPdf, byte[] pwd, OutputStream destPdf,
                                 PrivateKey key, Certificate[] chain, PdfSignatureParameters pdfSignParams)
                                 throws IOException, PdfSignatureException;


   /**
    * Method to be called by creating a signature.
    * @throws PdfSignatureException
    * @throws IOException
    */
   public abstract void sign() throws PdfSignatureException, IOException;

   //================================================ certify ================================================

   /**
    * Method to be called by creating a certification signature.
    * @throws PdfSignatureException
    * @throws IOException
    */
   public abstract void certify() throws PdfSignatureException, IOException;

   /**
    * Method to be called by creating a certification signature.
    * @param certificationPermission Permission level after certification.
    * @throws PdfSignatureException
    * @throws IOException
    */
   public abstract void certify(CertificationSignature.ModificationPermission certificationPermission)
         throws PdfSignatureException, IOException;

   /**
    * Method to be called by creating a certification signature.
    * @param certificationPermission Permission level after certification.
    * @param legalAttestation Parameters for the legal attestation.
    * @throws PdfSignatureException
    * @throws IOException
    */
   public abstract void certify(CertificationSignature.ModificationPermission certificationPermission, LegalContentAttestation legalAttestation)
         throws PdfSignatureException, IOException;

   //======================================================= verify ========================================================

   /**
    * Init for verifying a signature.
    * @param srcPdfPath Path to the source PDF file.
    * @param pwd Password of the PDF (null if it is not encrypted).
    * @throws IOException
    */
   public abstract void initVerify(String srcPdfPath, byte[] pwd) throws IOException;

   /**
    * Init for verifying a signature.
    * @param srcPdf InputStream for reading the PDF.
    * @param pwd Password of the PDF (null if it is not encrypted).
    * @throws IOException
    */
   public abstract void initVerify(InputStream srcPdf, byte[] pwd) throws IOException;

   /**
    * Returns all signatures included in the document.
    * @return Array containing all signatures included in the document.
    * @throws PdfSignatureException
    * @throws IOException
    */
   public abstract PdfSignatureDetails[] getSignatures() throws PdfSignatureException, IOException;

   /**
    * Returns the document's certification signature.
    * @return The certification signature.
    * @throws PdfSignatureException
    * @throws IOException
    */
   public abstract CertificationSignature getCertificationSignature() throws PdfSignatureException, IOException;

   /**
    * Method to be called in order to verify the signature of a PDF file.
    * @throws PdfSignatureException
    * @throws IOException
    */
   public void verify() throws PdfSignatureException, IOException {
      // Signatures are checked in the order getSignatures returns them; approval and certification
      // signatures are verified, and document time stamps are skipped.
      final PdfSignatureDetails[] signatures = getSignatures();

      final Vector<Exception> exceptions = new Vector<Exception>();
      final Vector<Integer> invalidRevisions = new Vector<Integer>();

      // A failure does not stop the loop, so every invalid signature gets reported, not just the
      // first.
      for (int i = 0; i < signatures.length; i++) {
         try {
            if (signatures[i] instanceof ApprovalSignature) {
               ((ApprovalSignature) signatures[i]).verifySignatureValue();
            }
         } catch (Exception e) {
            // Revisions are reported 1-based, so the first signature is revision 1.
            invalidRevisions.add(i + 1);
            exceptions.add(e);
         }
      }

      // The list is non-empty here, so iter.next() below cannot throw.
      if (exceptions.size() != 0) {
         // error verifying some CMS signatures
         final StringWriter writer = new StringWriter();

         final Iterator<Integer> iter = invalidRevisions.iterator();
         // The first number is written without a separator, then each later one gets ", ", e.g.
         // failures at indices 0 and 2 give "1, 3".
         writer.append("" + iter.next());
         while (iter.hasNext()) {
            final Integer rev = iter.next();
            writer.write(", " + rev);
         }

         for (Exception e : exceptions) {
            // Stack traces go to standard error because the thrown exception carries only the
            // revision numbers, not the causes.
            e.printStackTrace();
         }

         throw new PdfSignatureException("Signature of revision " + writer.toString() + " invalid.");
      }
   }


   //===================================================get DSS=====================================================================

   /**
    * Returns the PAdES long term validation data.
    * @return The PAdES long term validation data.
    * @throws PdfSignatureException
    * @throws IOException
    */
   public abstract PadesLTVParameters getDocumentSecurityStore() throws PdfSignatureException, IOException;

   //================================================================= add TSD =================================================================

   /**
    * Adds the LTV data (DSS) and a document timestamp to the PDF file given to initVerify.
    * @param tsaUrl Url to the timestamp authority.
    * @param username Username of the TSA account (may be null).
    * @param password Password of the TSA account (may be null).
    * @param timestampParams Parameters for PAdES long term validation.
    * @param destPdfPath Path to the timestamped PDF file.
    * @throws PdfSignatureException
    * @throws TspVerificationException
    * @throws IOException
    */
   public abstract void addArchivalTimestamp(String tsaUrl, String username, String password,
                                             PadesLTVParameters timestampParams, String destPdfPath)
                                             throws PdfSignatureException, TspVerificationException, IOException;

   /**
    * Adds the LTV data (DSS) and a document timestamp to the PDF file given to initVerify.
    * @param tsaUrl Url to the timestamp authority.
    * @param username Username of the TSA account (may be null).
    * @param password Password of the TSA account (may be null).
    * @param timestampParams Parameters for PAdES long term validation.
    * @param destPdfPath Path to the timestamped PDF file.
    * @param digestAlgorithm Digest algorithm of the timestamp imprint (SHA-256 if null).
    * @throws PdfSignatureException
    * @throws TspVerificationException
    * @throws IOException
    */
   public abstract void addArchivalTimestamp(String tsaUrl, String username, String password,
                                             PadesLTVParameters timestampParams, String destPdfPath, String digestAlgorithm)
                                             throws PdfSignatureException, TspVerificationException, IOException;

   /**
    * Close the current working PDF file. <br>
    * Has to be called if a tmp PDF file is not needed anymore.
    */
   public abstract void closeDocument();


   //================================================ Static methods ================================================

   /**
    * Set the security provider using cms signature functionalities.
    * @param cmsSecProvider cms security provider
    */
   public static void setCmsSecurityProvider(SecurityProvider cmsSecProvider) {
      // This sets a global provider, so it affects all CMS operations in the process, not just
      // this instance.
      SecurityProvider.setSecurityProvider(cmsSecProvider);
   }

   /**
    * Convenience method: Generates the default text for "Common_Name (...)" sign name.
    * @param cert Certificate generating the signature.
    * @param signDate Date when the PDF was signed.
    * @param reason Reason for signing.
    * @param location Location where document was signed.
    * @return The default sign name.
    */
   public static String certificateInfosToText(X509Certificate cert, Calendar signDate, String reason, String location) {
      StringBuilder buf = new StringBuilder();
      buf.append("Digitally signed by ");
      X509Certificate iaikCert = (X509Certificate) cert;
      // The cast assumes the subject DN is an IAIK Name.
      Name subject = (Name) iaikCert.getSubjectDN();
      String cn = subject.getRDN(ObjectID.commonName);
      // Falls back to the full subject DN when it has no common name.
      if (cn != null) {
         buf.append(cn);
      } else {
         buf.append(subject.toString());
      }
      buf.append('\n');
      // A new formatter per call, since SimpleDateFormat is not thread-safe. It uses the default
      // time zone, not the one in signDate; z appends the zone name.
      SimpleDateFormat sd = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
      buf.append("Date: ").append(sd.format(signDate.getTime()));
      // Null reason or location lines are left out entirely, while an empty string still prints
      // its label.
      if (reason != null) {
         buf.append('\n').append("Reason: ").append(reason);
      }
      if (location != null) {
         buf.append('\n').append("Location: ").append(location);
      }
      return buf.toString();
   }

}
