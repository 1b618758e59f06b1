package iaik.pdf.pdfbox;

import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * class for handling certification signatures.
 * 
 */
@SuppressWarnings("deprecation")
public class CertificationSignaturePdfBox extends ApprovalSignaturePdfBox
	implements CertificationSignature {

    /**
     * DocMDP legal dictionary.
     */
    private COSDictionary legalDictionary_;

    /**
     * protected constructor used for creating a <code>CertificationSignaturePdfBox</code> object
     * from a signature file.
     * 
     * @param pdfboxSignature
     *            the PDFBox signature object
     * @param signedPdfFilename
     *            the signed PDF filename
     * @param legalDict
     *            the DocMDP legal dictionary
     * @param name
     *            the signature name
     * 
     * @throws IOException
     *             if an error occurs parsing the PDF document
     */
    protected CertificationSignaturePdfBox(PDSignature pdfboxSignature, String signedPdfFilename,
	    COSDictionary legalDict, String name) throws IOException {
	super(pdfboxSignature, signedPdfFilename, name);
	this.legalDictionary_ = legalDict;
    }

    /**
     * protected constructor used for creating a <code>CertificationSignaturePdfBox</code> object from
     * a signature stream.
     * 
     *
     * @param pdfboxSignature
     *            the PDFBox signature object
     * @param signedPdfStream
     *            the signed PDF stream
     * @param legalDict
     *            the DocMDP legal dictionary
     * @param name
     *            the signature name
     */
    protected CertificationSignaturePdfBox(PDSignature pdfboxSignature,
	    NonClosingIteratingInputStream signedPdfStream, COSDictionary legalDict, String name) {
	super(pdfboxSignature, signedPdfStream, name);
	this.legalDictionary_ = legalDict;
    }

    /**
     * get the content of the legal dictionary.
     * 
     * @return the legal content attestation contained in this certification signature
     * 
     * @throws PdfSignatureException
     *             if the DocMDP legal dictionary contains invalid entries
     */
    @Override
    public LegalContentAttestation getLegalContentAttestation() throws PdfSignatureException {
	if (this.legalDictionary_ != null) {
	    LegalContentAttestation legalContentAtt = new LegalContentAttestation();
	    for (LegalContentAttestation.ContentType type : LegalContentAttestation.ContentType.values()) {
		// getInt returns -1 when the key is absent or not a number, so only entries actually
		// present are copied; a stored value of -1 is indistinguishable from a missing one.
		int value = this.legalDictionary_.getInt(LegalContentAttestation.getContentName(type));
		if (value != -1) {
		    legalContentAtt.addEntry(type, value);
		}
	    }

	    // An absent or non-boolean OptionalContent entry reads as false, and false is never set
	    // explicitly, so the attestation keeps its default flag.
	    boolean optionalContent = this.legalDictionary_.getBoolean("OptionalContent", false);
	    if (optionalContent) {
		legalContentAtt.setOptionalContentFlag(optionalContent);
	    }

	    String attestation = this.legalDictionary_.getString("Attestation");
	    if (attestation != null) {
		legalContentAtt.setAttestationString(attestation);
	    }
	    return legalContentAtt;
	}
	// No legal dictionary was supplied, so callers get null rather than an empty attestation.
	return null;
    }

    /**
     * get the modification permissions of this certification signature.
     * 
     * @return the modification permission of this certification signature
     * 
     * @throws iaik.pdf.signature.PdfSignatureException
     *             if the signature reference dictionaries cannot be read
     * @throws java.io.IOException
     *             if any I/O errors occur
     */
    @Override
    public CertificationSignature.ModificationPermission getModificationPermission()
	    throws PdfSignatureException, IOException {
	CertificationSignature.ModificationPermission perm = null;

	// The first DocMDP reference is taken without checking for duplicates; duplicates are rejected
	// only by isCertificationSignature.
	COSDictionary sigRefDic = CertificationSignaturePdfBox.getDocMdpSignatureReferenceDictionary(
		pdfboxSignature_.getCOSObject(), false);
	if (sigRefDic != null) {
	    COSBase item = sigRefDic.getItem(Constants.TRANSFORMPARAMS);
	    // A DocMDP reference without a usable TransformParams dictionary yields permission 2, the
	    // same as an explicit 2; null is returned only when there is no DocMDP reference at all.
	    perm = CertificationSignature.ModificationPermission.SignaturesFormsTemplates;
	    if (item != null) {
		// The entry may be an indirect reference, so it is resolved before the dictionary check.
		if (item instanceof COSObject) {
		    item = ((COSObject) item).getObject();
		}
		if (item instanceof COSDictionary) {
		    COSDictionary dict = (COSDictionary) item;
		    // A missing or non-numeric P reads as -1 and so falls through to the default case
		    // below.
		    int permissionNumber = dict.getInt(COSName.P);
		    // values other than 1 and 3 are treated as 2
		    switch (permissionNumber) {
		    case 1:
			perm = CertificationSignature.ModificationPermission.NoModifications;
			break;
		    case 2:
			perm = CertificationSignature.ModificationPermission.SignaturesFormsTemplates;
			break;
		    case 3:
			perm = CertificationSignature.ModificationPermission.AnnotationsSignaturesFormsTemplates;
			break;
		    default:
			perm = CertificationSignature.ModificationPermission.SignaturesFormsTemplates;
			break;
		    }
		}
	    }
	}
	return perm;
    }

    /**
     * add a DocMDP Signature Reference dictionary to the specified signature object as well as an
     * array of signature references.
     * 
     * @param sigObject
     *            The signature object which shall be used for the certification signature
     * @param allowedModification
     *            the allowed modifications for this certification signature
     */
    protected static void addSigReferenceDict(PDSignature sigObject,
	    CertificationSignature.ModificationPermission allowedModification) {

	// The permission is mapped to the number stored as P, e.g. NoModifications becomes 1.
	int modificationValue = CertificationSignaturePdfBox.getIntValue(allowedModification);

	COSDictionary sigDic = sigObject.getCOSObject();

	/*
	 * Create Reference Dictionary (Sig Ref Dict)
	 */
	COSDictionary sigRefDic = new COSDictionary();
	sigRefDic.setName(COSName.TYPE, "SigRef");
	sigRefDic.setName(Constants.TRANSFORMMETHOD, "DocMDP");

	COSDictionary paramDic = new COSDictionary();
	paramDic.setName(COSName.TYPE, "TransformParams");
	paramDic.setInt(COSName.P, modificationValue);
	sigRefDic.setItem(Constants.TRANSFORMPARAMS, paramDic);

	COSArray array = new COSArray();
	array.add(sigRefDic);
	// Any existing Reference array on the signature is replaced by this single-entry array, not
	// merged.
	sigDic.setItem(Constants.REFERENCE, array);
    }

    /**
     * This method adds the signature dictionary of a certification signature as DocMDP entry of
     * the perms dictionary in the document catalogue.
     * 
     * @param catalog
     *            The document catalogue
     * @param sigObject
     *            the signature object which shall be added to the perms dictionary
     */
    protected static void addSignatureDicToPermissions(PDDocumentCatalog catalog,
	    PDSignature sigObject) {
	COSDictionary sigDic = sigObject.getCOSObject();

	COSDictionary catalogDict = catalog.getCOSObject();
	// The cast assumes that Perms, if present, resolves to a dictionary; any other type makes it
	// throw ClassCastException.
	COSDictionary perms = (COSDictionary) catalogDict.getDictionaryObject(Constants.PERMS);
	if (perms == null) {
	    COSDictionary permsDic = new COSDictionary();
	    permsDic.setItem(Constants.DOCMDP, sigDic);
	    catalogDict.setItem(Constants.PERMS, permsDic);
	} else {
	    // Clearing the key before setting it makes the new signature dictionary replace any
	    // earlier DocMDP entry.
	    perms.setItem(Constants.DOCMDP, null);
	    perms.setItem(Constants.DOCMDP, sigDic);
	}
    }

    /**
     * Writes a Legal dictionary into the catalog from the attestation's entries, attestation
     * string and optional-content flag. Nothing is written when all three are empty, so an empty
     * attestation leaves any existing Legal entry in place.
     */
    protected static void addLegalContentAttestation(PDDocumentCatalog catalog,
	    LegalContentAttestation attestation) {

	COSDictionary catalogDict = catalog.getCOSObject();

	COSDictionary legalDic = new COSDictionary();
	boolean empty = true;

	HashMap<LegalContentAttestation.ContentType, Integer> entries = attestation.getEntries();
	if (!entries.isEmpty()) {
	    empty = false;
	}
	for (Map.Entry<LegalContentAttestation.ContentType, Integer> entry : entries
		.entrySet()) {
	    legalDic.setInt(LegalContentAttestation.getContentName(entry.getKey()), entry
		    .getValue());
	}

	String attestationString = attestation.getAttestationString();
	// An empty string counts the same as null and is not written.
	if (attestationString != null && attestationString.length() != 0) {
	    legalDic.setString("Attestation", attestationString);
	    empty = false;
	}
	boolean optionalContent = attestation.getOptionalContentFlag();
	if (optionalContent){
	    legalDic.setBoolean("OptionalContent", optionalContent);
	    empty = false;
	}
		
	if (!empty) {
	    // Clearing first ensures the freshly built dictionary replaces any existing Legal entry.
	    catalogDict.setItem(Constants.LEGAL, null);
	    catalogDict.setItem(Constants.LEGAL, legalDic);
	}
    }

    /**
     * Inverse of the P mapping in getModificationPermission: 1 is NoModifications, 3 is
     * AnnotationsSignaturesFormsTemplates, and every other permission is 2.
     */
    private static int getIntValue(ModificationPermission allowedModification) {
	switch (allowedModification) {
	case NoModifications:
	    return 1;
	case AnnotationsSignaturesFormsTemplates:
	    return 3;
	default:
	    return 2;
	}
    }

    /**
     * Returns the dictionary in the signature's Reference array whose TransformMethod is DocMDP,
     * or null if there is none. With checkMultipleDic set, the whole array is scanned and a second
     * DocMDP entry throws; otherwise the first match is returned at once.
     */
    private static COSDictionary getDocMdpSignatureReferenceDictionary(
	    COSDictionary signatureDictionary, boolean checkMultipleDic) throws PdfSignatureException {

	boolean foundCertSig = false;
	COSDictionary sigRefDic = null;
	COSBase base = signatureDictionary.getItem(Constants.REFERENCE);
	if (base != null) {
	    // Reference and its elements may be indirect objects, so both are resolved before their
	    // type checks.
	    if (base instanceof COSObject) {
		base = ((COSObject) base).getObject();
	    }
	    if (base instanceof COSArray) {
		COSArray sigRefDictArray = (COSArray) base;
		final Iterator<COSBase> iter = sigRefDictArray.iterator();
		while (iter.hasNext()) {
		    COSBase cur = iter.next();
		    if (cur instanceof COSObject) {
			cur = ((COSObject) cur).getObject();
		    }
		    if (cur instanceof COSDictionary) {
			COSDictionary sigRefDicTemp = (COSDictionary) cur;
			String transformMethod = sigRefDicTemp.getNameAsString(Constants.TRANSFORMMETHOD);
			// Entries with another or a missing TransformMethod are skipped, so other reference
			// types can sit in the same array.
			if (transformMethod != null && transformMethod.equals(Constants.DOCMDP)) {
			    if (checkMultipleDic) {
				if (!foundCertSig) {
				    foundCertSig = true;
				    sigRefDic = sigRefDicTemp;
				} else {
				    throw new PdfSignatureException(
					    "more than 1 DocMdp signature reference dictionary included!");
				}
			    } else {
				return sigRefDicTemp;
			    }
			}
		    }
		}
	    }
	}
	return sigRefDic;
    }

    /**
     * check whether the specified signature is a certification signature.
     * 
     * @param sig
     *            the signature to be checked
     * 
     * @return true if the signature is a certification signature, false otherwise
     * 
     * @throws PdfSignatureException
     *             if more than one DocMDP signature reference dictionaries are included
     */
    protected static boolean isCertificationSignature(PDSignature sig) throws PdfSignatureException {
	// Uses the strict scan, so a signature with two DocMDP references throws here instead of being
	// treated as a certification signature.
	return (CertificationSignaturePdfBox.getDocMdpSignatureReferenceDictionary(sig.getCOSObject(),
		true) != null);
    }
}
