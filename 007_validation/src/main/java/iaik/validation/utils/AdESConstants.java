package iaik.validation.utils;

import iaik.logging.impl.TransactionIdImpl;
import iaik.x509.extensions.KeyUsage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared names for validation services, signature forms, result codes and PKI call settings, used
 * to tag and compare validation results.
 */
public final class AdESConstants {

    /**
     * The platform line separator, read once when the class loads.
     */
    public final static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Validation results
     * ====
     */
    // validation of signer's certificate
    public final static String SERVICE_VALIDATION_OF_SIGNERS_CERTIFICATE = "Service: Validation of signer's certificate";

    // advanced signatures validation
    public final static String SERVICE_VALIDATION_DATA_IN_LTV = "Service: validation material in LTV";
    public final static String SERVICE_VALIDATION_DATA_FOR_ATTR_CERTS_IN_LTV = "Service: validation material for Attribute Certificates in LTV";
    public final static String SERVICE_VALIDATION_DATA_FOR_TIMESTAMPS = "Service: validation material for Time Stamps in LTV";

    public final static String SERVICE_VALIDATION_DATA_IN_X_LONG = "Service: validation material in E-X-Long";
    /**
     * This text is reported as it stands, so callers matching on it must use the exact spelling.
     */
    public final static String SERVICE_REFERENCES_TO_VALIDATION_MATERIAL_IN_C = "Service: references to validation naterial in E-C";

    public final static String SERVICE_REFERENCES_TO_ATTR_AUTH_IN_C="Service: validation material for Attribute Certificates in E-C";
    public final static String SERVICE_VALIDATION_DATA_FOR_ATTR_CERTS_IN_X_LONG = "Service: validation material for Attribute Certificates in E-X-Long";


    /**
     * Form of AdES signatures
     * ====
     */
    // standard profiles...
    public final static String PROFILE_B = "B-B";
    public final static String PROFILE_T = "B-T";
    public final static String PROFILE_LT = "B-LT";
    public final static String PROFILE_LTA = "B-LTA";

    // standard forms...
    public final static String FORM_BES = "E-BES";
    public final static String FORM_EPES = "E-EPES";
    public final static String FORM_T = "E-T";
    public final static String FORM_C = "E-C";
    public final static String FORM_X_1 = "E-X Type 1";
    public final static String FORM_X_2 = "E-X Type 2";
    public final static String FORM_X_LONG = "E-X-Long";
    public final static String FORM_X_L_1 = "E-X-L Type 1";
    public final static String FORM_X_L_2 = "E-X-L Type 2";


    /**
     * FORMS holds the profile and form names that count as known; the E-X-L Type 1 and Type 2
     * forms are declared above but are not members, so lookups for them return false.
     */
    public final static Set<String> FORMS = new HashSet<>(Arrays.asList(new String[] {
            PROFILE_B, PROFILE_T, PROFILE_LT, PROFILE_LTA,
            FORM_BES, FORM_EPES, FORM_T, FORM_C, FORM_X_1, FORM_X_2, FORM_X_LONG
    }));


    /**
     * Possible results of level validation
     * ===================================
     */

    // all requested properties (the full content of the signature validation information) has been validated and
    // verified to be conform with the requirements.
    public final static String VALID = "VALID";

    // at least one of the requested properties are invalid or the verifying authority has for other reasons
    // determined the signature to be invalid.
    public final static String INVALID = "INVALID";

    // it was not possible to get the full content of the signature validation information. At least one property
    // could not be validated or could no longer be validated (e.g. due to a revocation).
    public final static String INCOMPLETE = "INCOMPLETE";

    //the presented signature or request by the submitter is invalid due to format violations or syntactical errors
    //in the request.
    public final static String ERROR = "ERROR";

    /**
     * Possible results lists
     */
    public final static Set<String> RESULTS = new HashSet<>(Arrays.asList(new String[] {VALID, INVALID, INCOMPLETE, ERROR}));



    /**
     * Util stuff
     * ====
     */
    // transaction id for PKIModule
    public final static TransactionIdImpl T_ID = new TransactionIdImpl("CPXLevelalidation");

    // the required Key Usage bits - a certificate must have at least one of them
    public static boolean[] KEY_USAGE = new KeyUsage(3).getBooleanArray();


    /**
     * Only static constants live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private AdESConstants() {

    }
}
