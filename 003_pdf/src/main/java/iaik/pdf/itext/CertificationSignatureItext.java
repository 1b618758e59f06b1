package iaik.pdf.itext;

import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfBoolean;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfString;

/**
 * A certification (DocMDP) signature read with iText.
 */
public class CertificationSignatureItext extends ApprovalSignatureItext implements CertificationSignature {

  // the Legal dictionary of the catalog, or null
  private PdfDictionary legal_;

  /**
   * @param signature the signature dictionary
   * @param pdf the document
   * @param name the name of the signature field
   * @param legal the Legal dictionary of the catalog, or null
   */
  CertificationSignatureItext(PdfDictionary signature, byte[] pdf, String name, PdfDictionary legal) {
    super(signature, pdf, name);
    // Null when the catalog has no Legal dictionary.
    legal_ = legal;
  }

  /**
   * @param signature a signature dictionary
   * @return its signature reference dictionary with transform method DocMDP, or null
   */
  static PdfDictionary getDocMdpReference(PdfDictionary signature) {
    // Entries that are not dictionaries are skipped, and the first DocMDP reference is returned.
    PdfArray references = signature.getAsArray(new PdfName(Constants.REFERENCE));
    for (int i = 0; references != null && i < references.size(); i++) {
      PdfDictionary reference = references.getAsDict(i);
      if (reference != null
          && new PdfName(Constants.DOCMDP).equals(reference.getAsName(new PdfName(Constants.TRANSFORMMETHOD)))) {
        return reference;
      }
    }
    return null;
  }

  /**
   * @return the permission of the P value of the DocMDP transform parameters; values other than 1
   *         and 3, and a missing value, count as 2
   */
  @Override
  public ModificationPermission getModificationPermission() {
    // This assumes the signature has a DocMDP reference. Without one, this throws
    // NullPointerException.
    PdfDictionary params = getDocMdpReference(signature_).getAsDict(new PdfName(Constants.TRANSFORMPARAMS));
    PdfNumber p = params == null ? null : params.getAsNumber(PdfName.P);
    // A missing P counts as 2.
    int permission = p == null ? 2 : p.intValue();
    // Only 1 and 3 map to their own permissions. For example, 0 or 4 yield
    // SignaturesFormsTemplates.
    return permission == 1 ? ModificationPermission.NoModifications
        : permission == 3 ? ModificationPermission.AnnotationsSignaturesFormsTemplates
            : ModificationPermission.SignaturesFormsTemplates;
  }

  @Override
  public LegalContentAttestation getLegalContentAttestation() throws PdfSignatureException {
    // With no Legal dictionary there is no attestation.
    if (legal_ == null) {
      return null;
    }
    LegalContentAttestation attestation = new LegalContentAttestation();
    for (LegalContentAttestation.ContentType type : LegalContentAttestation.ContentType.values()) {
      PdfNumber value = legal_.getAsNumber(new PdfName(LegalContentAttestation.getContentName(type)));
      if (value != null) {
        // Only content types present in the dictionary are added.
        attestation.addEntry(type, value.intValue());
      }
    }
    PdfBoolean optionalContent = legal_.getAsBoolean(new PdfName(LegalContentAttestation.optionalContent));
    // False is treated the same as absent.
    if (optionalContent != null && optionalContent.booleanValue()) {
      attestation.setOptionalContentFlag(true);
    }
    PdfString text = legal_.getAsString(new PdfName(LegalContentAttestation.attestation));
    if (text != null) {
      // Decoded as a PDF text string.
      attestation.setAttestationString(text.toUnicodeString());
    }
    return attestation;
  }
}
