package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Represents an AlgorithmID including its decoded algorithm parameters.
 * Additionally it has a cached encoded form.
 */
public class CMSAlgorithmID
  extends AlgorithmID
{

  /**
   * Fallback used when the AES-128 CBC implementation name cannot be resolved; the static block
   * may replace it.
   */
  private static String aesCipherName = "AES128";
  
  /**
   * This block must stay above every field that reads aesCipherName, because static initializers
   * run in textual order; moved below them, those fields would see only the fallback.
   */
  static
  {    
    try
    {
      // If no raw implementation name is available, the exception is swallowed and the fallback
      // "AES128" stays.
      aesCipherName = AlgorithmID.aes128_CBC.getRawImplementationName();
    }
    catch (NoSuchAlgorithmException ex)
    {
      //NOP
    }

  }
  
  public static CMSAlgorithmID pwri_kek
      = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.9", "PWRI-KEK", "PWRI-KEK");
  
  /**
   * Only the 128-bit AES entries use the resolved cipher name; the 192 and 256-bit entries use
   * fixed names.
   */
  public static CMSAlgorithmID aes128_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.2", "AES128-CBC", aesCipherName + "/CBC/PKCS5Padding");
  
  public static CMSAlgorithmID aes192_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES192/CBC/PKCS5Padding");

  public static CMSAlgorithmID aes256_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES256/CBC/PKCS5Padding");

  public static CMSAlgorithmID cms_aes128_wrap
      = new CMSAlgorithmID("2.16.840.1.101.3.4.1.5", "CMS-AES128-Wrap", "AESWrapAES");

  public static CMSAlgorithmID cms_aes192_wrap
      = new CMSAlgorithmID("2.16.840.1.101.3.4.1.25", "CMS-AES192-Wrap", "AES192WrapAES192");

  public static CMSAlgorithmID cms_aes256_wrap
      = new CMSAlgorithmID("2.16.840.1.101.3.4.1.45", "CMS-AES256-Wrap", "AES256WrapAES256");
  
  /**
   * The false flag means absent parameters are left out of the encoding instead of being written
   * as NULL.
   */
  public static CMSAlgorithmID cms_camellia128_wrap
      = new CMSAlgorithmID("1.2.392.200011.61.1.1.3.2", "CMS-Camellia128-Wrap", "CamelliaWrapCamellia", false);

  public static CMSAlgorithmID cms_camellia192_wrap
      = new CMSAlgorithmID("1.2.392.200011.61.1.1.3.3", "CMS-Camellia192-Wrap", "Camellia192WrapCamellia192", false);

  public static CMSAlgorithmID cms_camellia256_wrap
      = new CMSAlgorithmID("1.2.392.200011.61.1.1.3.4", "CMS-Camellia256-Wrap", "Camellia256WrapCamellia256", false);
  
  
  public static CMSAlgorithmID zlib_compress =
      new CMSAlgorithmID("1.2.840.113549.1.9.16.3.8", "ZLIB-COMPRESS", "ZLIB-COMPRESS");

  /**
   * The true flag writes absent parameters as an explicit ASN.1 NULL.
   */
  public static CMSAlgorithmID cms_HMACwith3DES_wrap 
      = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.11", "CMS-HMACwith3DES-Wrap", "3DESWrapHMAC", true);

  public static CMSAlgorithmID cms_HMACwithAES_wrap
      = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.12", "CMS-HMACwithAES-Wrap", "AESWrapHMAC", true);

  public static CMSAlgorithmID rsassaPss
      = new CMSAlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS");
  
  public static CMSAlgorithmID dhSinglePass_stdDH_sha1kdf_scheme 
      = new CMSAlgorithmID("1.3.133.16.840.63.0.2", "dhSinglePass-stdDH-sha1kdf-scheme", "ECDH");

  public static CMSAlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme 
      = new CMSAlgorithmID("1.3.133.16.840.63.0.3", "dhSinglePass-cofactorDH-sha1kdf-scheme", "ECDHwithCofactor");

  public static CMSAlgorithmID dhSinglePass_stdDH_sha256kdf_scheme 
      = new CMSAlgorithmID("1.3.132.1.11.1", "dhSinglePass-stdDH-sha256kdf-scheme", "ECDH");

  public static CMSAlgorithmID dhSinglePass_stdDH_sha384kdf_scheme 
      = new CMSAlgorithmID("1.3.132.1.11.2", "dhSinglePass-stdDH-sha384kdf-scheme", "ECDH");
  
  public static CMSAlgorithmID sha224 
      = new CMSAlgorithmID("2.16.840.1.101.3.4.2.4", "SHA224", "SHA224");

  /**
   * Package-private plain AlgorithmID constants with no cached encoding support.
   */
  static final AlgorithmID ripeMd256 = new AlgorithmID("1.3.36.3.2.3", "RipeMd256", "RIPEMD256");
  
  static final AlgorithmID whirlpool = new AlgorithmID("1.0.10118.3.0.55", "Whirlpool", "Whirlpool");
  
  /**
   * ECDSA identifiers pass false so that absent parameters are omitted instead of being encoded as
   * NULL.
   */
  public static CMSAlgorithmID ecdsa_With_SHA1
    = new CMSAlgorithmID("1.2.840.10045.4.1", "ecdsaWithSHA1", "SHA1withECDSA", false);

  public static CMSAlgorithmID ecdsa_With_SHA224
  = new CMSAlgorithmID("1.2.840.10045.4.3.1", "ecdsaWithSHA224", "SHA224withECDSA", false);

  public static CMSAlgorithmID ecdsa_With_SHA256
  = new CMSAlgorithmID("1.2.840.10045.4.3.2", "ecdsaWithSHA256", "SHA256withECDSA", false);

  public static CMSAlgorithmID ecdsa_With_SHA384
  = new CMSAlgorithmID("1.2.840.10045.4.3.3", "ecdsaWithSHA384", "SHA384withECDSA", false);

  public static CMSAlgorithmID ecdsa_With_SHA512
  = new CMSAlgorithmID("1.2.840.10045.4.3.4", "ecdsaWithSHA512", "SHA512withECDSA", false);

  public static CMSAlgorithmID ecdsa_plain_With_SHA1
    = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.1", "ecdsaPlainWithSHA1", "SHA1withECDSAPlain", false);

  public static CMSAlgorithmID ecdsa_plain_With_SHA224
  = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.2", "ecdsaPlainWithSHA224", "SHA224withECDSAPlain", false);

  public static CMSAlgorithmID ecdsa_plain_With_SHA256
  = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.3", "ecdsaPlainWithSHA256", "SHA256withECDSAPlain", false);

  public static CMSAlgorithmID ecdsa_plain_With_SHA384
  = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.4", "ecdsaPlainWithSHA384", "SHA384withECDSAPlain", false);

  public static CMSAlgorithmID ecdsa_plain_With_SHA512
  = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.5", "ecdsaPlainWithSHA512", "SHA512withECDSAPlain", false);

  public static CMSAlgorithmID ecdsa_plain_With_RIPEMD160
  = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.6", "ecdsaPlainWithRIPEMD160", "RIPEMD160withECDSAPlain", false);

  public static CMSAlgorithmID aes128_CCM 
      = new CMSAlgorithmID("2.16.840.1.101.3.4.1.7", "AES128-CCM", aesCipherName + "/CCM/NoPadding");
  
  public static CMSAlgorithmID aes192_CCM 
      = new CMSAlgorithmID("2.16.840.1.101.3.4.1.27", "AES192-CCM", "AES192/CCM/NoPadding");

  public static CMSAlgorithmID aes256_CCM 
  = new CMSAlgorithmID("2.16.840.1.101.3.4.1.47", "AES256-CCM", "AES256/CCM/NoPadding");

  public static CMSAlgorithmID aes128_GCM 
   = new CMSAlgorithmID("2.16.840.1.101.3.4.1.6", "AES128-GCM", aesCipherName + "/GCM/NoPadding");
  
  public static CMSAlgorithmID aes192_GCM 
   = new CMSAlgorithmID("2.16.840.1.101.3.4.1.26", "AES192-GCM", "AES192/GCM/NoPadding");

  public static CMSAlgorithmID aes256_GCM 
  = new CMSAlgorithmID("2.16.840.1.101.3.4.1.46", "AES256-GCM", "AES256/GCM/NoPadding");
  
  
  /**
   * Holds the cached encoded form. If null, the super
   * classes behaviour is used. 
   */
  private byte[] encoded;



  /**
   * Reads an algorithm identifier SEQUENCE from the given stream.
   */
  final static CMSAlgorithmID readAlgorithmID(DerInputStream ais
      ) throws IOException
  {
    // Reads an AlgorithmIdentifier SEQUENCE: the OID followed by optional parameters.
    DerInputStream algorithmIdentifierInputStream = ais.readSequence();
    ObjectID objectId = algorithmIdentifierInputStream.readObjectID();
    CMSAlgorithmID algorithmId = new CMSAlgorithmID(objectId);
    try
    {
      // decode the parameters, if present
      int tag = algorithmIdentifierInputStream.nextTag();
      // A tag of -1 means the sequence holds nothing after the OID, so parameters are absent.
      if (tag != -1)
      {
        // setParameter also clears any cached encoding.
        algorithmId.setParameter(DerCoder.decode(algorithmIdentifierInputStream));
      }
      else
        algorithmId.encodeAbsentParametersAsNull(false);
    }
    catch (CodingException ex)
    {
      // The CodingException is mapped to IOException so callers handle a single stream error type;
      // its message is not carried over.
      throw new IOException("Error decoding algorithm parameter.");
    }
    
    // Consumes the end of the SEQUENCE; this must come after the parameters are read.
    algorithmIdentifierInputStream.readEOC();
    
    return algorithmId;
  } // readAlgorithmID


  
  
  /**
   * The default constructor.
   */
  public CMSAlgorithmID() {
    super();
  } // CMSAlgorithmID


  /**
   * Create an <code>AlgorithmID</code> object. 
   *
   * @param objectID The object ID.
   * @param name The name of the algorithm (used e.g. by <tt>Signature.getInstance()</tt>).
   */
  public CMSAlgorithmID(String objectID, String name) {
    super(objectID, name);
  }

  /**
   * Create an <code>AlgorithmID</code> object. 
   *
   * @param objectID The object ID.
   * @param name The name of the algorithm (used e.g. by <tt>Signature.getInstance()</tt>).
   * @param implementationName The java implementation name of the algorithm (to be used e.g. with <tt>Signature.getInstance()</tt>). 
   */
  public CMSAlgorithmID(String objectID, String name, String implementationName) {
    super(objectID, name, implementationName);
  }

  /**
   * Create an <code>AlgorithmID</code> object. 
   *
   * @param objectID The object ID.
   * @param name The name of the algorithm (used e.g. by <tt>Signature.getInstance()</tt>).
   * @param implementationName The java implementation name of the algorithm (to be used e.g. with <tt>Signature.getInstance()</tt>). 
   * @param encodeAsNullIfNoParameterGiven whether absent parameters are encoded as NULL.
   */
  public CMSAlgorithmID(String objectID, String name, String implementationName, boolean encodeAsNullIfNoParameterGiven) {
    super(objectID, name, implementationName, encodeAsNullIfNoParameterGiven);
  }

  
  /**
   * Create a <code>CMSAlgorithmID</code> object, only by setting the object ID.
   * @param algorithm the object ID.
   */
  public CMSAlgorithmID(ObjectID algorithm)
  {
    super(algorithm);
  } // CMSAlgorithmID
  
  
  /**
   * Create a <code>CMSAlgorithmID</code> object, only by setting the algorithm and the parameter objects.
   * @param algorithm the object ID.
   * @param parameter the algorithm parameter.
   */
  public CMSAlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    super(algorithm, parameter);
  } // CMSAlgorithmID



  /**
   * Create a <code>CMSAlgorithmID</code> from its ASN.1 representation.
   *
   * @param algorithmID the algorithm ID.
   */
  public CMSAlgorithmID(ASN1Object algorithmID) throws CodingException  {
    super(algorithmID);
  }
  
  
  
  /**
   * Package-private constructor that decodes straight from a DER stream.
   */
  CMSAlgorithmID(DerInputStream buffer) throws IOException
  {
    super(buffer);
  }


  /* (non-Javadoc)
   * @see iaik.asn1.structures.AlgorithmID#decode(iaik.asn1.ASN1Object)
   */
  public void decode(ASN1Object algorithmIDObject) throws CodingException
  {
    super.decode(algorithmIDObject);
    // When decoded input had no parameters, a re-encoding also leaves them out, so it matches the
    // received form and does not add a NULL.
    if (getParameter() == null)
      encodeAbsentParametersAsNull(false);        
  } // decode

  
  /**
   * If an encoded form is available for this <code>AlgorithmID</code> (it has been decoded previously)
   * this cached encoded form is returned, otherwise a DER encoded form is generated and returned.
   * @return the encoded form
   */
  public ASN1Object toASN1Object (boolean useSubObjectEncoding)
  {
    ASN1Object asn1Object = null;
    // A cached encoding wins over the current fields; if decoding it yields null, a fresh encoding
    // is built instead.
    if (encoded != null)
      asn1Object = Utils.decodeForProvider (encoded, null);
    if (asn1Object == null)
      asn1Object = super.toASN1Object(useSubObjectEncoding);
    return asn1Object;
  }
  
  
  /**
   * Stores the caller's array without copying; later changes to that array alter what getEncoded
   * returns.
   */
  void setEncoded(byte[] encoded)
  {
    this.encoded = encoded;
  }
  
  
  /**
   * Returns the encoded form of this <code>AlgorithmID</code>.
   * If no cached encoded form is set, a fresh encoding is generated.
   * @return the encoded form.
   */
  public byte[] getEncoded()
  {
    // The cached bytes are returned as is, not as a copy.
    return encoded == null ? DerCoder.encode(toASN1Object()) : encoded;
  }
  
  /**
   * Every parameter setter calls this, so a stale cached encoding is never returned after a
   * change.
   */
  public void clearEncoded()
  {
    encoded = null;
  }
  

  /**
   * @see iaik.asn1.structures.AlgorithmID#setAlgorithmParameters(java.security.AlgorithmParameters)
   */
  public void setAlgorithmParameters(AlgorithmParameters algorithmParameters)
  {
    super.setAlgorithmParameters(algorithmParameters);
    clearEncoded();
  }

  
  /**
   * @see iaik.asn1.structures.AlgorithmID#setAlgorithmParameterSpec(java.security.spec.AlgorithmParameterSpec, java.lang.String)
   */
  public void setAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec, String provider)
    throws InvalidAlgorithmParameterException
  {    
    super.setAlgorithmParameterSpec(algorithmParameterSpec, provider);    
    clearEncoded();
  }

  
  /**
   * Sets the parameter and clears the cached encoded form.
   */
  public void setParameter(ASN1Object parameter)
  {
    super.setParameter(parameter);
    clearEncoded();
  }  
  
} // end-of-class CMSAlgorithmID
