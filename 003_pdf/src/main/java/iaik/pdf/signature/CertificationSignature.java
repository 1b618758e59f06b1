package iaik.pdf.signature;

import iaik.pdf.parameters.LegalContentAttestation;

import java.io.IOException;

/**
 * A certification (DocMDP) signature: an approval signature that also states which changes are
 * allowed after it.
 */
public interface CertificationSignature extends ApprovalSignature {

  /**
   * The changes allowed after certification (the P value of the DocMDP transform parameters:
   * 1, 2 or 3).
   */
  public enum ModificationPermission {
    /** No changes (P = 1). */
    NoModifications,
    /** Filling in forms, instantiating page templates and signing (P = 2). */
    SignaturesFormsTemplates,
    /** As with P = 2, and annotations (P = 3). */
    AnnotationsSignaturesFormsTemplates
  }

  /**
   * @return the modification permission of this certification signature
   * @throws PdfSignatureException if the signature reference dictionaries can't be read
   * @throws IOException if the document can't be read
   */
  public ModificationPermission getModificationPermission() throws PdfSignatureException, IOException;

  /**
   * @return the legal content attestation of the document, or null if there is none
   * @throws PdfSignatureException if the legal dictionary holds invalid entries
   */
  public LegalContentAttestation getLegalContentAttestation() throws PdfSignatureException;
}
