package iaik.pdf.signature;

/**
 * The SubFilter values of PDF signatures and the names of the signature dictionary and catalog
 * entries the signature classes read and write.
 */
public class Constants {

  /**
   * The signature encodings (SubFilter values) that can be created.
   */
  public enum SubFilter {
    /** adbe.pkcs7.detached: CMS signature over the byte ranges. */
    ADOBE_PKCS7_DETACHED,
    /** adbe.pkcs7.sha1: CMS signature encapsulating the SHA-1 digest of the byte ranges. */
    ADOBE_PKCS7_SHA1,
    /** ETSI.CAdES.detached: CAdES signature over the byte ranges (PAdES). */
    ETSI_CADES_DETACHED,
    /** ETSI.RFC3161: a document time stamp. */
    ETSI_RFC3161
  }

  /** SubFilter of document time stamps. */
  public static final String TSPSUBFILTER = "ETSI.RFC3161";

  /** SubFilter of CMS signatures encapsulating a SHA-1 digest. */
  public static final String SHA1SUBFILTER = "adbe.pkcs7.sha1";

  /** Catalog entry of the legal content attestation. */
  public static final String LEGAL = "Legal";

  /** Catalog entry of the permissions dictionary. */
  public static final String PERMS = "Perms";

  /** Entry of the permissions dictionary and transform method of certification signatures. */
  public static final String DOCMDP = "DocMDP";

  /** Signature dictionary entry holding the signature reference dictionaries. */
  public static final String REFERENCE = "Reference";

  /** Entry of a signature reference dictionary naming the transform method. */
  public static final String TRANSFORMMETHOD = "TransformMethod";

  /** Entry of a signature reference dictionary holding the transform parameters. */
  public static final String TRANSFORMPARAMS = "TransformParams";
}
