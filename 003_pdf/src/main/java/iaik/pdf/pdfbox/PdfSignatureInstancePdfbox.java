package iaik.pdf.pdfbox;

import iaik.cms.SignedData;
import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pdf.signature.PdfSignatureInstance;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Signer/verifier class.
 * Methods for signing and certification, methods for querying signatures and
 * signature details plus an API for adding/extending document time stamps.
 */
public class PdfSignatureInstancePdfbox extends PdfSignatureInstance {
    
    /**
     * The loaded PDF document that is signed or verified.
     */
    private PDDocument originalPdf_ = null;

    /**
     * The stream of the original pdf.
     */
    private NonClosingIteratingInputStream pdfStream_;

    
    private OutputStream signedFile_;
    private boolean streamIsOwned_;

    /**
     * Temp file, used when an OutputStream was given as target.
     */
    private FileOutputStream tempSignedFile_;

    /**
     * The path to the file that is currently signed or the path to
     * a temp file that is to be signed.
     */
    private File signedFilePath_;
    private PrivateKey privateKey_;
    private X509Certificate[] certChain_;
    private PdfSignatureParameters params_;
    private boolean signInitialized_ = false;
    private boolean verifyInitialized_ = false;
    private PDVisibleSigProperties visibleSigProperties_ = null;

    private static HashMap<Constants.SubFilter, COSName> cosNameMapping = new HashMap<Constants.SubFilter, COSName>(){{
        put(Constants.SubFilter.ADOBE_PKCS7_DETACHED, PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        put(Constants.SubFilter.ADOBE_PKCS7_SHA1, PDSignature.SUBFILTER_ADBE_PKCS7_SHA1);
        put(Constants.SubFilter.ETSI_CADES_DETACHED, PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
        put(Constants.SubFilter.ETSI_RFC3161, COSName.getPDFName(Constants.TSPSUBFILTER));
    }};
    
    protected static HashMap<COSName, Constants.SubFilter> subFilterMapping = 
    		new HashMap<COSName, Constants.SubFilter>() {{
    	put(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED, Constants.SubFilter.ADOBE_PKCS7_DETACHED);
    	put(PDSignature.SUBFILTER_ADBE_PKCS7_SHA1, Constants.SubFilter.ADOBE_PKCS7_SHA1);
    	put(PDSignature.SUBFILTER_ETSI_CADES_DETACHED, Constants.SubFilter.ETSI_CADES_DETACHED);
    	put(COSName.getPDFName(Constants.TSPSUBFILTER), Constants.SubFilter.ETSI_RFC3161);
    }};

    @Override
    public void initSign(String originalFilePath, byte[] pwd, String signedFilePath, 
            PrivateKey privateKey, Certificate[] certChain, 
            PdfSignatureParameters params) throws IOException, PdfSignatureException {
        
        // The input is still read while the output is written, so writing to the same path would
        // truncate the source; the check compares the canonical files, so different spellings of
        // one path are caught as well.
        if (new File(originalFilePath).getCanonicalFile().equals(new File(signedFilePath).getCanonicalFile())){
            throw new PdfSignatureException("Original file path and destination file path must not be equal!");
        }
        
        // The output file is created before the input is loaded, so a failing load still leaves an
        // empty or truncated file at this path.
        signedFile_ = new FileOutputStream(signedFilePath);    
        streamIsOwned_ = true;
        signedFilePath_ = new File(signedFilePath);
        tempSignedFile_ = null;
        initSign(new NonClosingIteratingInputStream(originalFilePath), pwd, privateKey, certChain, params);
    }

    @Override
    public void initSign(InputStream originalPdf, byte[] pwd, OutputStream signedPdf, 
            PrivateKey privateKey, Certificate[] certChain, 
            PdfSignatureParameters params) throws IOException, PdfSignatureException {
  
        signedFile_ = signedPdf;    
        streamIsOwned_ = false;
        // The temp file receives the incremental save; deleteOnExit removes it only when the JVM
        // ends.
        signedFilePath_ = File.createTempFile("cpadessignature", "tmp");
        signedFilePath_.deleteOnExit();
        
        tempSignedFile_ = new FileOutputStream(signedFilePath_);
        initSign(new NonClosingIteratingInputStream(originalPdf), pwd, privateKey, certChain, params);
    }

    /**
     *  @param originalFile The file that will be signed.
     */
    private void initSign(NonClosingIteratingInputStream originalFile, byte[] pwd, 
            PrivateKey privateKey, Certificate[] certChain, 
            PdfSignatureParameters params) throws IOException, PdfSignatureException {
        
        try{
            if (privateKey == null){
                throw new PdfSignatureException("Signer's private key is required!");
            }    
            if (certChain == null){
                throw new PdfSignatureException("At least the signer certificate is required!");
            }
            if (params == null){
                throw new PdfSignatureException("Parameters are required!");
            }
            // Any previously loaded document and stream are released first, so one instance can be
            // reused for several sign or verify runs.
            closeDocument();
            signInitialized_ = false;
            pdfStream_ = originalFile;
            // The mark with Integer.MAX_VALUE keeps the whole stream rewindable, because
            // PDDocument.load consumes it and the signature details later need to read the
            // original bytes again.
            pdfStream_.mark(Integer.MAX_VALUE);
            if (pwd != null){
                originalPdf_ = PDDocument.load(pdfStream_, new String(pwd));            
            }
            else{
                originalPdf_ = PDDocument.load(pdfStream_);
            }
            
            //reset the stream to its start so that it can be read again later
            pdfStream_.reset();
            // The mark is set again after reset so that any later reader can rewind to the start
            // once more.
            pdfStream_.mark(Integer.MAX_VALUE);

            privateKey_ = privateKey;
            certChain_ = Util.convertCertificateChain(certChain);
            params_ = params;
            signInitialized_ = true;
            verifyInitialized_ = false;
        } catch (CertificateException e) {
            throw new PdfSignatureException("Certificates can't be parsed.", e);
        } catch (Exception e){
            //all other exceptions are reported as IOException
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * In order to visualize signatures, a PDVisibleSigProperties object 
     * can be added to the signer, if it is called this way prior
     * to calling the signing methods.
     * @param properties An instance of PDVisibleSigProperties with all desired
     *                   values set.
     */
    public void setPDVisibleSigProperties(PDVisibleSigProperties properties){
        visibleSigProperties_ = properties;
    }
    
    @Override
    public void sign() throws PdfSignatureException, IOException{
        addSignature(null, null);
    }
    
    @Override
    public void certify() throws PdfSignatureException, IOException{
        certify(CertificationSignature.ModificationPermission.SignaturesFormsTemplates, null);
    }

    @Override
    public void certify(CertificationSignature.ModificationPermission allowedModification) 
        throws PdfSignatureException, IOException{
        certify(allowedModification, null);
    }

    @Override
    public void certify(CertificationSignature.ModificationPermission allowedModification, LegalContentAttestation attestation) 
        throws PdfSignatureException, IOException{
        
        if (allowedModification == null){
            throw new PdfSignatureException("Certifying without"
                + " modificatonPermission not possible! Use the sign method instead.");
        }
        addSignature(allowedModification, attestation);
    }
    
    /**
     * Will add a signature to the signer's internal physical document , or, in
     * the case of initSign with an OutputStream, in the OutputStream.
     * @param allowedModification
     * @param attestation
     * @throws PdfSignatureException
     * @throws IOException 
     */
    private void addSignature(CertificationSignature.ModificationPermission allowedModification, 
            LegalContentAttestation attestation) 
    throws PdfSignatureException, IOException{
        if (!signInitialized_){
            throw new PdfSignatureException("Signing not yet initialized!");
        }
        
        String reason = params_.getSignatureReason();
        String location = params_.getSignatureLocation();
        String contact = params_.getSignatureContactInfo();
        
        try{
            int signedDataMode;
            // Mode 1 is used only for adbe.pkcs7.sha1; every other encoding uses mode 2. The same
            // value also feeds getEstimatedSize.
            if (params_.getSignatureEncoding() == Constants.SubFilter.ADOBE_PKCS7_SHA1){
                signedDataMode = SignedData.IMPLICIT; 
            }
            else{
                //might be detached or PADES-T, LT, LTA
                signedDataMode = SignedData.EXPLICIT; 
            }
            
            PDSignature sigObject = new PDSignature();
            sigObject.setReason(reason);
            sigObject.setLocation(location);
            sigObject.setContactInfo(contact);
            sigObject.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // An encoding missing from cosNameMapping gives a null SubFilter here.
            sigObject.setSubFilter(cosNameMapping.get(params_.getSignatureEncoding()));
            sigObject.setSignDate(Calendar.getInstance()); 
        
            SignatureInterface signatureInterface = new IAIKSignatureImplementation(
                privateKey_, certChain_, params_, signedDataMode);

            SignatureOptions options = new SignatureOptions();
            // The space reserved for the signature must be large enough before saving, because the
            // Contents placeholder cannot grow once the byte range is fixed.
            options.setPreferredSignatureSize(getEstimatedSize(signedDataMode));
            if (visibleSigProperties_ != null){
                options.setVisualSignature(visibleSigProperties_);
                // the properties' stream is read here, so they serve one signature only
                visibleSigProperties_ = null;
            }

            // registers the signature; it is created when the document is saved incrementally
            originalPdf_.addSignature(sigObject, signatureInterface, options);

            // Only certify passes a non-null permission; a null means a plain approval signature
            // with no DocMDP reference or permissions entry.
            if (allowedModification != null){    
                PDDocumentCatalog catalog = originalPdf_.getDocumentCatalog();
                // The DocMDP reference and the catalog permissions are added after addSignature so
                // they refer to the signature object already registered with the document.
                CertificationSignaturePdfBox.addSigReferenceDict(sigObject, allowedModification);
                CertificationSignaturePdfBox.addSignatureDicToPermissions(
                    catalog, sigObject);
                if (attestation != null){
                    CertificationSignaturePdfBox.addLegalContentAttestation(catalog, attestation);                
                }
            }

            OutputStream streamToWrite;
            // When signing to a caller's stream, the document is first saved to the temp file and
            // copied to the caller's stream afterwards, so the caller's stream only receives a
            // completely written signed document.
            if (tempSignedFile_ != null){
                streamToWrite = tempSignedFile_;
            }
            else{
                streamToWrite = signedFile_;
            }   
            try {
                originalPdf_.saveIncremental(streamToWrite);
            } catch (NoSuchMethodError e){
                // fall back to looking up saveIncremental(OutputStream) reflectively
                try {
                    originalPdf_.getClass().getMethod("saveIncremental", OutputStream.class).invoke(originalPdf_, streamToWrite);
                } catch (InvocationTargetException ite){
                    Throwable cause = ite.getTargetException();
                    if (cause == null){
                        cause = ite.getCause();
                    }
                    // If the reflective call fails without a usable cause, or with anything other
                    // than an IOException, the original NoSuchMethodError is rethrown.
                    if (cause == null){
                        throw e;
                    }
                    if (cause instanceof IOException){
                        throw (IOException)cause;
                    } else {
                        throw e;
                    }
                } catch (Exception ex2){
                    throw e;
                }
            }
            
            // The temp file is flushed and closed before it is reopened for reading, otherwise
            // buffered bytes would be missing from the copy.
            if (tempSignedFile_ != null){
                tempSignedFile_.flush();
                tempSignedFile_.close();

                InputStream signatureIs = new FileInputStream(signedFilePath_);
                try {
                    int read;
                    byte[] buffer = new byte[2048];
                    while((read = signatureIs.read(buffer)) > -1){
                        signedFile_.write(buffer, 0, read);
                    }
                    signedFile_.flush();
                }finally{
                    signatureIs.close();
                }
            }
                    
            // Only a stream opened here from a path is closed; a caller's stream is left open and
            // is its owner's to close.
            if (streamIsOwned_){    
                signedFile_.close();
            }
        } finally {
            closeDocument();
            signInitialized_ = false;
        }
    }

    @Override
    public void initVerify(String path, byte[] pwd) throws IOException{
        NonClosingIteratingInputStream stream = new NonClosingIteratingInputStream(path);
        stream.mark(Integer.MAX_VALUE);
        initVerify(stream, pwd);
    }

    @Override
    public void initVerify(java.io.InputStream pdfFile, byte[] pwd) throws IOException{
        NonClosingIteratingInputStream stream = new NonClosingIteratingInputStream(pdfFile);
        stream.mark(Integer.MAX_VALUE);
        initVerify(stream, pwd);
    }
    
    /**
     * A load failure of any kind is reported as an invalid password, even when the cause is
     * something else.
     */
    private void initVerify(NonClosingIteratingInputStream pdfStream, byte[] pwd) throws IOException{
        try{    
            closeDocument();
            verifyInitialized_ = false;
            if (pwd != null){
                originalPdf_ = PDDocument.load(pdfStream, new String(pwd));            
            }
            else{
                originalPdf_ = PDDocument.load(pdfStream);
            }
            pdfStream_ = pdfStream;
            verifyInitialized_ = true;
            signInitialized_ = false;
        } catch (Exception e){
            throw new IOException("Invalid password! " + e.getMessage());
        }
    }

    /**
     * In several documents the signatures are only added as annotations. Normally
     * these signatures should be also associated with the acro-form. But this is sometimes
     * broken. This ensures that always the signatures are detected.
     *
     * @param document pdf document
     * @return list of signatures
     * @throws IOException thrown if the COS dictionary could not be loaded.
     */
    private List<SignatureInfoHolder> loadSignatureFromAnnotations(PDDocument document) throws IOException {
        int annotationIndex = 0;
        int pageIndex = 0;
        List<SignatureInfoHolder> signatures = new ArrayList<>();
        for (PDPage page : document.getPages()){
            List<PDAnnotation> annotations = page.getAnnotations();
            if (!annotations.isEmpty()){
                for( PDAnnotation ann : annotations ){
                    // Only annotations whose field type FT is Sig and whose value V is a
                    // dictionary are taken as signatures.
                    String type = ann.getCOSObject().getNameAsString(COSName.FT);
                    if( "Sig".equals(type)){
                        COSDictionary sigElement = ann.getCOSObject().getCOSDictionary(COSName.V);
                        if(sigElement != null ){
                            // The identifier uses zero-based page numbers and an annotation
                            // counter shared across all pages, e.g. the third signature annotation
                            // found, on the second page, is "Page_1_Annotation_2_Sig".
                            signatures.add(SignatureInfoHolder.create(new PDSignature(sigElement),  "Page_" + pageIndex + "_Annotation_" + annotationIndex + "_Sig"));
                            annotationIndex++;
                        }
                    }
                }
            }
            pageIndex++;
        }
        return signatures;
    }

    @Override
    public PdfSignatureDetails[] getSignatures() throws PdfSignatureException, IOException{
        if (!verifyInitialized_){
            throw new PdfSignatureException("Verification not yet initialized!");
        }
        
        Vector<PdfSignatureDetails> signatureList = new Vector<PdfSignatureDetails>();
        
        Map<Integer, SignatureInfoHolder> signaturesOrdered = new TreeMap<>();

        for (PDSignatureField sig : originalPdf_.getSignatureFields()) {
            // Signature fields with no value, such as empty placeholder fields, are skipped.
            if (sig.getSignature() == null) continue;

            int[] byterange = sig.getSignature().getByteRange();
            // Sort signatures by byterange[2] to provide the correct order of
            // the signatures within the document. This value increases for each signature.
            signaturesOrdered.put(byterange[2],
                    SignatureInfoHolder.create(sig.getSignature(), sig.getFullyQualifiedName()));
        }

        // Workaround for signatures that were added as annotations but not correctly linked with the acroform.
        // Normally these signatures should be already included in originalPdf_.getSignatureFields() which
        // is used for the code above but sometimes the acroform file is either missing or does not link
        // to the signatures reside in the pages.
        // If a signature is also detected in a different way as above, it is suppressed.
        List<SignatureInfoHolder> workAroundSignatures = loadSignatureFromAnnotations(originalPdf_);
        for (SignatureInfoHolder sig : workAroundSignatures) {
            int[] byterange = sig.getSignature().getByteRange();
            // A signature already keyed by its byteRange[2] from the AcroForm pass wins; an
            // annotation seen there too is skipped, so each signature appears once.
            if(!signaturesOrdered.containsKey(byterange[2])) {
                signaturesOrdered.put(byterange[2], sig);
            }
        }
        
        boolean foundCertSig = false;     
        for (SignatureInfoHolder sigField : signaturesOrdered.values()) {

            PDSignature sig = sigField.getSignature();

            String subFilter = sig.getSubFilter();
            PdfSignatureDetails sigDetails;
            
            // A document time stamp is told apart by its SubFilter and is never treated as a
            // certification signature.
            if (Constants.TSPSUBFILTER.equals(subFilter)){

                sigDetails = new DocumentTimestampPdfBox(sig, pdfStream_, sigField.getElementIndexIdentifier());
                
            } else {

                if (CertificationSignaturePdfBox.isCertificationSignature(sig)){
                    // At most one certification signature is allowed; a second one makes the whole
                    // listing fail.
                    if (foundCertSig){
                        throw new PdfSignatureException(
                            "more than 1 DocMdp signature reference dictionary included!");                
                    }
                    foundCertSig = true;
                    COSDictionary catalog = originalPdf_.getDocumentCatalog().getCOSObject();    
                    // The legal attestation dictionary is read from the catalog and may be null if
                    // the document has none.
                    COSDictionary legalDict = (COSDictionary)catalog.getDictionaryObject(
                        Constants.LEGAL);

                    if (PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.getName().equals(subFilter)){
                        sigDetails = new CertificationSignatureX509RsaSha1PdfBox(sig, pdfStream_, legalDict, sigField.getElementIndexIdentifier());
                    }
                    else {
                        sigDetails = new CertificationSignaturePdfBox(sig, pdfStream_, legalDict, sigField.getElementIndexIdentifier());

                    }
                }
                else{
                    if (PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.getName().equals(subFilter)){
                        sigDetails = new ApprovalSignatureX509RsaSha1PdfBox(sig, pdfStream_, sigField.getElementIndexIdentifier());
                    }
                    else{
                        sigDetails = new ApprovalSignaturePdfBox(sig, pdfStream_, sigField.getElementIndexIdentifier());
                    }
                }
            }
            signatureList.add(sigDetails);
        }
        
        return signatureList.toArray(new PdfSignatureDetails[0]);
    }
    
    @Override
    public CertificationSignature getCertificationSignature() 
    throws PdfSignatureException, IOException{
        
        if (!verifyInitialized_){
            throw new PdfSignatureException("Verification not yet initialized!");
        }
        
        // returns null if no certification signature is found, throws if more than one is found
        List<PDSignatureField> signatures = originalPdf_.getSignatureFields();
        
        boolean foundCertSig = false;     
        CertificationSignature certSig = null;
        for (PDSignatureField sigField : signatures) {
            PDSignature sig = sigField.getSignature();
            if (sig == null){
                continue;
            }

            if (CertificationSignaturePdfBox.isCertificationSignature(sig)){
                if (foundCertSig){
                    throw new PdfSignatureException(
                        "more than 1 DocMdp signature reference dictionary included!");                
                }
                foundCertSig = true;
                
                COSDictionary catalog = originalPdf_.getDocumentCatalog().getCOSObject();    
                COSDictionary legalDict = (COSDictionary)catalog.getDictionaryObject(
                    Constants.LEGAL);
                certSig = new CertificationSignaturePdfBox(sig, pdfStream_, legalDict, sigField.getFullyQualifiedName());
            }   
        }
        
        return certSig;
    
    }

       
    @Override
    public PadesLTVParameters getDocumentSecurityStore() throws PdfSignatureException, IOException{
        // The DSS can be read after either initSign or initVerify, since both load the document.
        if (!verifyInitialized_ && !signInitialized_){
            throw new PdfSignatureException("Signature instance not initialized!");
        }
        
        return new PadesLTVParametersPdfBox(originalPdf_);
    }
    
    @Override
    public void addArchivalTimestamp(String tsaUrl, String username, 
            String password, PadesLTVParameters params, 
            String newTimestampedFilePath)
            throws PdfSignatureException, IOException, TspVerificationException{
        addArchivalTimestamp(tsaUrl, username, password, params,
            newTimestampedFilePath, null);
    }

    @Override
    public void addArchivalTimestamp(String tsaUrl, String username, String password, PadesLTVParameters params,
            String newTimestampedFilePath, String digestAlgorithm) 
            throws PdfSignatureException, IOException, TspVerificationException{
        
        if (!verifyInitialized_){
            throw new PdfSignatureException("Verification not yet initialized!");
        }
        String fileName = pdfStream_.getFileName();
        // This guard only applies when the input was given as a path; for a stream input, the file
        // name is null and no check is made.
        if (fileName != null && fileName.equals(newTimestampedFilePath)){
            throw new PdfSignatureException("Original file path and destination"
                + " file path must not be equal!");
        }
        
        if (params == null){
            throw new PdfSignatureException("LTV parameters are required!");
        }

        DSSDictionaryPdfBox dss = new DSSDictionaryPdfBox(originalPdf_);
        
        CertificateValidationData globalValidationData = params.getGlobalValidationData();
        if(globalValidationData != null){
            dss.addGlobalCertificates(globalValidationData.getCertificates());
            dss.addGlobalCRLs(globalValidationData.getCrls());
            dss.addGlobalOCSPs(globalValidationData.getOcspResponses());
        }
        
        //add the VRIs:
        Map<String, CertificateValidationData> vris = params.getValidationData();
        if (vris != null){
            Set<Map.Entry<String, CertificateValidationData>> entries = vris.entrySet();
            for (Map.Entry<String, CertificateValidationData> entry : entries){
                dss.addVRIEntry(entry.getKey(), entry.getValue());
            }
        }

        // The destination file is created here, before any time stamp is requested, so a failing
        // time stamp leaves it behind empty.
        FileOutputStream timestampedFile = new FileOutputStream(newTimestampedFilePath); 
        addTimestampSignature(tsaUrl, username, password, 
                newTimestampedFilePath, timestampedFile, digestAlgorithm);
    
    }
    
    /**
     * Adds a document time stamp and writes the document to the given stream.
     * @param timestampedFilePath the path of the file the timestamped document is written to
     * @param timestampedFile the stream the timestamped document is written to
     * @param digestAlgorithm null or the algorithm's name
     * @throws PdfSignatureException
     * @throws IOException
     * @throws TspVerificationException 
     */
    private void addTimestampSignature(String tsaUrl, String username, 
            String password, String timestampedFilePath, 
            FileOutputStream timestampedFile, String digestAlgorithm)
            throws PdfSignatureException, IOException, TspVerificationException{
        
        try{
            PDSignature sigObject = new PDSignature();
            sigObject.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            sigObject.setSubFilter(cosNameMapping.get(Constants.SubFilter.ETSI_RFC3161));
            sigObject.setType(COSName.DOC_TIME_STAMP);
            sigObject.setSignDate(Calendar.getInstance());

            SignatureInterface signatureInterface = new IAIKSignatureImplementation(
                tsaUrl, username, password, digestAlgorithm);

            originalPdf_.addSignature(sigObject, signatureInterface);

            try {
                originalPdf_.saveIncremental(timestampedFile);
            } catch (NoSuchMethodError e){
                // fall back to looking up saveIncremental(OutputStream) reflectively
                try {
                    originalPdf_.getClass().getMethod("saveIncremental", OutputStream.class).invoke(originalPdf_, timestampedFile);
                } catch (InvocationTargetException ite){
                    Throwable cause = ite.getTargetException();
                    if (cause == null){
                        cause = ite.getCause();
                    }
                    if (cause == null){
                        throw e;
                    }
                    if (cause instanceof IOException){
                        throw (IOException)cause;
                    } else {
                        throw e;
                    }
                } catch (Exception ex2){
                    throw e;
                }
            }
            
            timestampedFile.close();
            
        } finally {
            closeDocument();
            // The document is closed even on failure, so a second time stamp needs a fresh
            // initVerify.
            verifyInitialized_ = false;
        }
    }
        
    /**
     * The estimate is 700 bytes plus the parameter length plus all encoded certificates. For
     * example, two certificates of 1200 bytes with an estimated length of 300 give 700 + 300 +
     * 2400 = 3400; CAdES detached adds 2 * 190 = 380, giving 3780.
     */
    private int getEstimatedSize(int signedDataMode){
        int certsLength = 0;
        for (X509Certificate cert : certChain_){
            try {
                certsLength += cert.getEncoded().length;
            } catch (CertificateEncodingException ex) {
                // A certificate that cannot be encoded is counted as 2000 bytes so the estimate
                // stays positive.
                certsLength += 2000; //fallback estimate for a certificate
            }
        }
        int contentEstimated = 700 + params_.getEstimatedLength() + certsLength;
        
        // mode used for adbe.pkcs7.sha1
        if (signedDataMode == SignedData.IMPLICIT){
            contentEstimated += 20;
        }
        
        if (params_.getSignatureEncoding() == 
            Constants.SubFilter.ETSI_CADES_DETACHED){
            
            contentEstimated += certChain_.length * 190;
        }

        return contentEstimated;
    }

    @Override
    public void closeDocument(){
        try{
            if (originalPdf_ != null){
                originalPdf_.close();
                originalPdf_ = null;
            }
            if (pdfStream_ != null){
                pdfStream_.forceClose();
                pdfStream_ = null;
            }
            verifyInitialized_ = false;
            signInitialized_ = false;
        } catch (Throwable t){}
    }

    /**
     * A data holder class to uniquely identify a signature object containing in its PDSignature objects as well as uniquely identify
     * signatures as annotations. This class is used while retrieving the signatures and sort them according to their position.
     * I.e. the second signature is located at the end of the byte range than the first signature.
     *
     * The elementIndexIdentifier is used to uniquely identify these signatures by a String, independent if they were retrieved
     * via the acro form or via annotations.
     */
    private static class SignatureInfoHolder {
        final PDSignature signature;
        final String elementIndexIdentifier;

        public static SignatureInfoHolder create(PDSignature signature, String elementIndexIdentifier) {
            return new SignatureInfoHolder(signature, elementIndexIdentifier);
        }

        private SignatureInfoHolder(PDSignature signature, String elementIndexIdentifier) {
            this.signature = signature;
            this.elementIndexIdentifier = elementIndexIdentifier;
        }

        public PDSignature getSignature() {
            return signature;
        }

        public String getElementIndexIdentifier() {
            return elementIndexIdentifier;
        }
    }
}
