package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.pkcs.pkcs1.MGF1ParameterSpec;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import iaik.pkcs.pkcs1.RSAOaepParameterSpec;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.provider.IAIK;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSCertIDv2;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Utils {

  static double cachedProviderVersion_ = -1;

  private Utils() {
  }

  static void addMessageDigestAttribute(CMSAttributes attributes, byte [] contentDigest)
    throws CMSException
  {
    // The digest is added only when signed attributes exist and none of them is already a
    // message-digest, so a value set earlier is not replaced.
    if (attributes != null && attributes.size() > 0 &&
      attributes.getAttribute(CMSMessageDigest.oid) == null)
    {
      // add the message-digest signed attribute
      try {
        attributes.addAttribute(new Attribute(new CMSMessageDigest(contentDigest)));
      } catch (CodingException ex) {
        throw new CMSException("Unable to set MessageDigest attribute: " + ex.toString());
      }
    }
  }

  static CMSAttributes ensureContentType(CMSAttributes attributes, byte[] signatureValue, ObjectID expectedContentType) throws CMSException
  {
    return ensureContentType(attributes, signatureValue, null, null, expectedContentType);
  }

  static CMSAttributes ensureContentType(CMSAttributes attributes, byte[] signatureValue, AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, ObjectID expectedContentType) throws CMSException
  {
    return ensureContentType(attributes, signatureValue, signatureAlgorithm, digestAlgorithm, expectedContentType, true);
  }
  
  static CMSAttributes ensureContentType(CMSAttributes attributes, byte[] signatureValue, AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, ObjectID expectedContentType, boolean expectContentType) throws CMSException
  {
    // Only a non-empty attribute set is checked or completed; an empty set is handled like a
    // missing one and passes to the Ed25519/Ed448 branch.
    if (attributes != null && attributes.size() > 0) {
      // get content-type attribute
      Attribute contentType = attributes.getAttribute(CMSContentType.oid);
      ObjectID contentTypeId = null;
      if (contentType != null) {
        // Only the first value of the content-type attribute is read; the cast fails with
        // ClassCastException if that value is not an ObjectID.
        contentTypeId = (ObjectID)contentType.getValue()[0];
      }

      // check if the content type matches
      if (contentTypeId != null) {
        // A content-type value that differs from the expected type is rejected both when signing
        // and when verifying.
        if (!contentTypeId.equals(expectedContentType)) {
          // the 'content-type' value must match the included content type
          throw new CMSException("ContentType attribute does not match to eContentType of EncapsulatedContentInfo!");
        }
      } else {
        // A non-null signature value means the attributes are being verified, so a missing
        // content-type cannot be added afterwards and is an error.
        if (signatureValue != null) {
          throw new CMSException("Missing ContentType attribute!");
        }
        // -> add the missing 'content-type' attribute
        try {
          attributes.addAttribute(new Attribute(new CMSContentType(expectedContentType)));
        } catch (CodingException ex) {
          throw new CMSException("Unable to set ContentType attribute: " + ex.toString());
        }
      }
    } else if (expectContentType && signatureValue == null && signatureAlgorithm != null &&
               (signatureAlgorithm.equals(AlgorithmID.ed448) || signatureAlgorithm.equals(AlgorithmID.ed25519)))
    {
      // Ed25519 / Ed448 signatures always get a content-type attribute
      if (signatureAlgorithm.equals(AlgorithmID.ed448) && !AlgorithmID.shake256Len.equals(digestAlgorithm)) {
        // If digestAlgorithm is null here, building this message throws NullPointerException
        // before the CMSException is created.
        throw new CMSException("Invalid digest algorithm (" + digestAlgorithm.getName() + "). Ed448 must be used with SHAKE256-LEN!");
      }
      if (attributes == null) {
        attributes = new SignedAttributes();
      }
      try {
        attributes.addAttribute(new Attribute(new CMSContentType(expectedContentType)));
      } catch (CodingException ex) {
        throw new CMSException("Unable to set ContentType attribute: " + ex.toString());
      }
    }

    // The result may be a new SignedAttributes instance rather than the argument, so callers must
    // use the returned value.
    return attributes;
  }

  static InputStream unwrapOctetStream(DerInputStream signatureValue)
    throws IOException
  {
    DerInputStream derIn = signatureValue;
    // Each readOctetString may return a nested DER stream when the octet string is constructed;
    // unwrap until a plain stream of content bytes remains.
    InputStream res = derIn.readOctetString();
    while (res instanceof DerInputStream) {
      derIn = (DerInputStream) res;
      res = derIn.readOctetString();
    }
    return res;
  }

  /**
   * Constructs a new ESS SigningCertificate object.
   * 
   * @param certs the X.509 certificates to include into the ESS SigningCertificate.
   * @param policies the policies to set
   * @param useIssuerAndSerial if <code>true</code>, for each 
   *              certificate an ESSCertID will be generated, 
   *              containing an IssuerAndSerialNumber
   * @return the ESS SigningCertificate object
   * @throws CMSException if the SigningCertificate cannot be created
   * @see ESSCertID
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] certs,
    PolicyInformation[] policies, boolean useIssuerAndSerial)
    throws CMSException
  {
    return makeSigningCertificate(certs, policies, useIssuerAndSerial, null);
  }
  
  /**
   * Constructs a new ESS SigningCertificate object.
   * 
   * @param certs the X.509 certificates to include into the ESS SigningCertificate.
   * @param policies the policies to set
   * @param useIssuerAndSerial if <code>true</code>, for each 
   *              certificate an ESSCertID will be generated, 
   *              containing an IssuerAndSerialNumber
   * @param provider the security provider to be used
   * @return the ESS SigningCertificate object
   * @throws CMSException if the SigningCertificate cannot be created
   * @see ESSCertID
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] certs,
    PolicyInformation[] policies, boolean useIssuerAndSerial, SecurityProvider provider)
    throws CMSException
  {
    SigningCertificate signingCertificate;
    try {
      signingCertificate = new SigningCertificate(certs, useIssuerAndSerial,
        provider);
      signingCertificate.setPolicies(policies);
    } catch (Exception ex) {
      throw new CMSException("Cannot create ESS SigningCertificate: " + ex.getMessage());
    }
    return signingCertificate;
  }
  
  /**
   * Constructs a new ESS SigningCertificate object. 
   *
   * @param certIDs the ESSCertIDs containing issuing certificates and hashes.
   * @param policies the policies to set
   * @return the ESS SigningCertificate object
   */
  public static SigningCertificate makeSigningCertificate(ESSCertID[] certIDs, PolicyInformation[] policies) {
    SigningCertificate signingCertificate = new SigningCertificate(certIDs);
    signingCertificate.setPolicies(policies);
    return signingCertificate;
  }


  /**
   * Constructs a new ESS SigningCertificateV2 object.
   * 
   * @param certs the X.509 certificates to include into the ESS SigningCertificate.
   * @param hashAlg the hash algorithm to be used
   * @param policies the policies to set
   * @param useIssuerAndSerial whether to use the IssuerAndSerialNumber form
   * @return the ESS SigningCertificate object
   * @throws CMSException if the SigningCertificateV2 cannot be created
   * @see ESSCertID
   */
  public static SigningCertificateV2 makeSigningCertificateV2(
    Certificate[] certs, AlgorithmID hashAlg, PolicyInformation[] policies,
    boolean useIssuerAndSerial) throws CMSException {
    return makeSigningCertificateV2(certs, hashAlg, policies, useIssuerAndSerial, null);
  }
  
  /**
   * Constructs a new ESS SigningCertificateV2 object.
   * 
   * @param certs the X.509 certificates to include into the ESS SigningCertificate.
   * @param hashAlg the hash algorithm to be used
   * @param policies the policies to set
   * @param useIssuerAndSerial whether to use the IssuerAndSerialNumber form
   * @param provider the security provider to be used
   * @return the ESS SigningCertificate object
   * @throws CMSException if the SigningCertificateV2 cannot be created
   * @see ESSCertID
   */
  public static SigningCertificateV2 makeSigningCertificateV2(
    Certificate[] certs, AlgorithmID hashAlg, PolicyInformation[] policies,
    boolean useIssuerAndSerial, SecurityProvider provider) throws CMSException {
    SigningCertificateV2 signingCertificateV2;
    try {
      signingCertificateV2 = new SigningCertificateV2(certs, hashAlg,
        useIssuerAndSerial, provider);
      signingCertificateV2.setPolicies(policies);
    } catch (Exception ex) {
      throw new CMSException("Cannot create ESS SigningCertificate: " + ex.getMessage());
    }
    return signingCertificateV2;
  }
  
  public static SigningCertificateV2 makeSigningCertificateV2(
      ESSCertIDv2[] essCertIDs, PolicyInformation[] policies) {
    SigningCertificateV2 signingCertificate = new SigningCertificateV2(essCertIDs);
    signingCertificate.setPolicies(policies);
    return signingCertificate;
  }
  
  public static void copyStream(InputStream source, OutputStream dest,
    byte[] buffer) throws IOException
  {
    if (source == null) {
      throw new NullPointerException("Argument \"source\" must not be null.");
    }
    if (buffer == null) {
      buffer = new byte[4096];
    }   
    if (dest != null) {
      int n;
      // read returns -1 only at end of stream; 0-byte reads continue the loop.
      while ((n = source.read(buffer)) >= 0) {
        dest.write(buffer, 0, n);
      }
    } else {
      while (source.read(buffer) >= 0);
    }
  }

  
  /**
   * Copies from the argument source
   * {@link java.io.InputStream} to the destination
   * java.io.OutputStream and returns the number of
   * bytes copied from the source.
   * @param source the source InputStream
   * @param dest the OutputStream to copy to (may be <code>null</code> if
   * 		the data shall not be stored)
   * @param buffer the array of bytes to be used as buffer. If this is <code>null</code>,
   * 		a array of length of 4096 bytes will be allocated.
   * @return the number of bytes copied
   * @throws IOException if an IO error occured
   * @throws NullPointerException if the argument source is <code>null</code>.
   */

  public static long copy(InputStream source, OutputStream dest, byte[] buffer)
    throws IOException
  {
    if (source == null) {
      throw new NullPointerException("Argument \"source\" must not be null.");
    }
    if (buffer == null) {
      buffer = new byte[4096];
    }
    // Despite its name, this counts bytes, not kilobytes.
    long kBytes = 0;
    int n = 0;
    if (dest != null) {
      while ((n = source.read(buffer)) >= 0) {
        dest.write(buffer, 0, n);
        kBytes += n;
      }
    } else {
      // With no destination, bytes are still read and counted.
      while ((n = source.read(buffer)) >= 0) {
        kBytes += n;
      }
    }
    return kBytes;
  }

  /**
   * Replaces all occurences of "\n" in the passed in 
   * string with "\n ". Useful for formatting output.
   * 
   * @param printable the string to prepend a space to
   * @param leadingSpace if <code>true</code>, a space will be prepended
   * 		to the resulting string
   * @return the indented string
   */
  public static String printIndented(String printable, boolean leadingSpace)
  {
    return printIndented(printable, leadingSpace, " ");
  }
  
  /** Replaces all occurences of "\n" in the passed in 
   * string with "\n" + indent.
   * Useful for formatting output.
   * 
   * @param printable the string to indent
   * @param leadingSpace if <code>true</code>, the indent will be prepended
   * 		to the resulting string. Otherwise nothing is prepended
   * @param indent the indent string
   * @return the indented string
   */
  public static String printIndented(String printable, boolean leadingSpace,
    String indent)
  {
    StringBuffer result = new StringBuffer();
    printIndented(printable, leadingSpace, indent, result);
    return result.toString();
  }

  /**
   * Replaces all occurences of "\n" in the passed in 
   * string with "\n ". Useful for formatting output.
   * 
   * @param printable the string to prepend a space to
   * @param leadingSpace if <code>true</code>, a space will be prepended
   * 		to the resulting string. Otherwise no space prepended
   * @param result the StringBuffer results will be added to.
   */
  public static void printIndented(String printable, boolean leadingSpace,
    StringBuffer result)
  {
    printIndented(printable, leadingSpace, " ", result);
  }
  
  /**
   * Replaces all occurences of "\n" in the passed in 
   * string with "\n" + indent. Useful for formatting output.
   * 
   * @param printable the string to indent
   * @param leadingSpace if <code>true</code>, the indent will be prepended
   * 		to the resulting string. Otherwise nothing is prepended
   * @param indent the lines will be indented with this string. If
   *    this parameter is <code>null</code>, no indent will be added.
   * @param result the StringBuffer results will be added to.
   */
  public static void printIndented(String printable, boolean leadingSpace,
    String indent, StringBuffer result)
  {
    // A null indent is treated as no indent.
    if (indent == null) {
      indent = "";
    }
    // Runs of newlines are treated as one separator, so empty lines are dropped; an empty or
    // newline-only string makes nextToken throw NoSuchElementException.
    StringTokenizer tokenizer = new StringTokenizer(printable, "\n");
    String line = tokenizer.nextToken();
    if (!leadingSpace) {
      result.append(line);
    } else {
      result.append(indent);
      result.append(line);
    }
    while (tokenizer.hasMoreTokens()) {
      result.append('\n');
      result.append(indent);
      result.append(tokenizer.nextToken());
    }
  }

  /**
   * Checks whether the class identified by the given class name is
   * available, i.e. loadable at runtime in the current environment.
   * 
   * @param className the class's fully qualified name
   * @return true if the class is available; else false
   */
  public static boolean isClassAvailable(String className) {

    Class clazz = null;
    try {
      // Any Throwable, including linkage errors, counts as the class being unavailable.
      clazz = Class.forName(className);
    } catch (Throwable th) {}

    return (clazz != null);
  }

  static X509Certificate[] buildCertificateChain(
    X509Certificate userCertificate, X509Certificate[] certificates)
    throws CertificateException
  {
    if (userCertificate == null) {
      throw new NullPointerException("Argument \"userCertificate\" must not be null.");
    }
    if (certificates == null || certificates.length == 0) {
      // With no candidate certificates the chain holds only the user certificate.
      return new X509Certificate[] { userCertificate };
    }
    Vector chain = new Vector(4);
    try {
      Hashtable certStore = new Hashtable(certificates.length + 2);
      for (int i = 0; i < certificates.length; i++) {
        X509Certificate candidate = certificates[i];
        // Certificates are keyed by subject DN, so with duplicate subjects the one stored last
        // wins.
        certStore.put(((Name) candidate.getSubjectDN()).getRFC2253String(),
          candidate);
      }

      chain.addElement(userCertificate);

      int loopCheck = 20;
      // follow the issuer links, at most 20 steps
      X509Certificate certificate = userCertificate;
      X509Certificate next = (X509Certificate) certStore.get(((Name) certificate
        .getIssuerDN()).getRFC2253String());
      // The walk stops when no issuer is found, at a self-issued certificate (certificate equal to
      // its issuer) or after 20 steps, which bounds issuer loops such as A->B->A.
      while (next != null && !certificate.equals(next) && (loopCheck-- > 0)) {
        AuthorityKeyIdentifier authKeyId = (AuthorityKeyIdentifier) certificate
          .getExtension(AuthorityKeyIdentifier.oid);
        SubjectKeyIdentifier subjKeyId = (SubjectKeyIdentifier) next
          .getExtension(SubjectKeyIdentifier.oid);
        // check if keyIdentifiers exist and match
        if (authKeyId != null && subjKeyId != null
          && !CryptoUtils.equalsBlock(authKeyId.getKeyIdentifier(), subjKeyId
            .get()))
        {
          // no, not a positive match -> do not continue
          break;
        }
        chain.addElement(next);
        certificate = next;
        next = (X509Certificate) certStore.get(((Name) certificate
          .getIssuerDN()).getRFC2253String());
      }
    } catch (RFC2253NameParserException ex) {
      throw new CertificateException("Error parsing dn: " + ex.toString());
    } catch (X509ExtensionInitException ex) {
      throw new CertificateException("Error parsing cert extension: " + ex.toString());
    }

    X509Certificate[] chainArray = new X509Certificate[chain.size()];
    chain.copyInto(chainArray);
    return chainArray;
  }

  /**
   * Decodes ASN.1 data depending on the (crypto) provider version being used.
   * 
   * @param encodedData the ASN.1 encoded data.
   * @param defaultObject this object will be returned if the provider
   *             version is below 3.13. It
   *             should represent the decoded data coming from 
   *             <code>encodedData</code>.
   * @return either the decoded data as returned by 
   *             {@link ASN1Support#decode(byte[])}, or
   *             <code>defaultObject</code>.
   */
  static ASN1Object decodeForProvider(byte [] encodedData, ASN1Object defaultObject)
  {
    // Below provider version 3.13 the caller's pre-decoded object is returned and encodedData is
    // ignored.
    if (Utils.getIaikProviderVersion() < 3.13) {
      return defaultObject;
    }
    return ASN1Support.decode(encodedData);
  }
  
  static byte [] readEncodedBytes(InputStream source) throws CodingException, IOException
  {
    byte [] encoded = null;
    // Below provider version 5.3 the element is parsed with ASN1 and re-encoded; from 5.3 the
    // encoded bytes are read directly.
    if (Utils.getIaikProviderVersion() < 5.3) {
      ASN1 asn1 = new ASN1(source);
      encoded = asn1.toByteArray();
    } else {
      encoded = ASN1Support.readEncoded(source); 
    }
    return encoded;
  }

  /**
   * Gets the output length of SHAKE256-LEN or SHAKE128-LEN algorithm identifier.
   * @param shakeAlgId the algorithm identifier
   * @return the output length or -1 if no output length was encoded in the algorithmID
   */
  public static int getShakeOutputLen(AlgorithmID shakeAlgId) {
    int res = -1;

    // the parameter holds the output length in bits
    if (shakeAlgId.equals(AlgorithmID.shake256Len) || shakeAlgId.equals(AlgorithmID.shake128Len)) {
      ASN1Object parameters = shakeAlgId.getParameter();
      if (parameters != null && parameters.isA(ASN.INTEGER)) {
        BigInteger bitLen = (BigInteger)parameters.getValue();
        // The INTEGER parameter is a length in bits; shifting right by 3 gives bytes, e.g. 512
        // bits -> 64 bytes. Any other algorithm, or a missing parameter, gives -1.
        res = bitLen.intValue() >> 3;
      }
    }

    return res;
  }

  /**
   * Get the version of the IAIK provider. If no provider named "IAIK" is
   * installed, the version of a new IAIK provider instance is used.
   * 
   * @return the IAIK provider version.
   */
  public static double getIaikProviderVersion() {
    // The version is read once and cached; -1 is the "not yet read" marker. The field is not
    // synchronized, so concurrent first calls may each read it, all with the same result.
    if (cachedProviderVersion_ == -1) {
      Provider provider = Security.getProvider("IAIK");
      if (provider == null) {
        // Without an installed "IAIK" provider, a new instance is created only to read its version
        // and is not registered.
        provider = new IAIK();
      }
      cachedProviderVersion_ = provider.getVersion();
    }

    return cachedProviderVersion_;
  }

  /**
   * Create a parametrized RSASSA-PSS AlgorithmId for the given hash algorithm.
   *  
   * @param hashAlg the hash or digest AlgorithmID for the SignatureAlgorithm.
   * @return an AlgorithmID for the RSASSA-PSS SignatureAlgorithm.
   * @throws InvalidAlgorithmParameterException if the PSSParameter for the SignatureAlgorithm
   *             could not be created.
   * @throws NoSuchAlgorithmException if the given hash algorithm is not available.
   */
  public static AlgorithmID createPssAlgorithmID(AlgorithmID hashAlg)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    // get hash length
    int saltLen = Util.getDigestLength(hashAlg);
    // The hash ID is cloned because the overload passes it on into the PSS and MGF1 parameters.
    return createPssAlgorithmID((AlgorithmID)hashAlg.clone(), saltLen);
  }

  /**
   * Create a parametrized RSASSA-PSS AlgorithmID for the given hash algorithm.
   *  
   * @param hashAlg the hash or digest AlgorithmID for the SignatureAlgorithm.
   * @param saltLen the number of octets for the salt part of the PSS signature
   *             value.
   * @return an AlgorithmID for the RSASSA-PSS SignatureAlgorithm.
   * @throws InvalidAlgorithmParameterException if the PSSParameter for the SignatureAlgorithm
   *             could not be created.
   * @throws NoSuchAlgorithmException if the given hash algorithm is not available.
   */
  public static AlgorithmID createPssAlgorithmID(AlgorithmID hashAlg, int saltLen)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    SecurityProvider securityProvider = SecurityProvider.getSecurityProvider();
    AlgorithmID pssAlgID = (AlgorithmID)AlgorithmID.rsassaPss.clone();

    // create mask generator algorithm ID
    AlgorithmID hashAlgID = hashAlg;
    AlgorithmID mgfAlgID = (AlgorithmID)AlgorithmID.mgf1.clone();
    // MGF1 is parameterized with the same hash as the signature.
    mgfAlgID.setParameter(hashAlgID.toASN1Object());

    // create PSS parameters
    RSAPssParameterSpec pssSpec = new RSAPssParameterSpec(hashAlgID, mgfAlgID,
      saltLen);

    MessageDigest md = null;
    MaskGenerationAlgorithm mga = null;
    // create hash and MGF1 digester
    md = securityProvider.getMessageDigest(hashAlgID);
    pssSpec.setHashEngine(md);

    mga = securityProvider.getMaskGenerationAlgorithm(mgfAlgID);
    MGF1ParameterSpec mgf1Spec = new MGF1ParameterSpec(hashAlgID);
    // pass the hash engine to the MGF1 parameters
    mgf1Spec.setHashEngine(md);
    mga.setParameters(mgf1Spec);
    pssSpec.setMGFEngine(mga);

    // create PSS AlgorithmParameters
    try {
      AlgorithmParameters pssParameters = securityProvider.getAlgorithmParameters("RSASSA-PSS");
      pssParameters.init(pssSpec);

      pssAlgID.setAlgorithmParameters(pssParameters);
    } catch (InvalidParameterSpecException ex) {
      throw new InvalidAlgorithmParameterException("Cannot init PSS params: "
        + ex.getMessage());
    }

    return pssAlgID;
  }

  /**
   * Uses pSpecified with an empty octet string as PSourceAlgorithm.
   * 
   * @param hashID the hash AlgorithmID for the MGF1. The same hash algorithm will be used
   *             for the RSA algorithm
   * @return the RSAES-OAEP AlgorithmID, parameterized with the given hash algorithm.
   * @throws InvalidAlgorithmParameterException if the OAEP parameters cannot be created.
   * @throws NoSuchAlgorithmException if the given hash algorithm is not available.
   */
  public static AlgorithmID createOaepAlgorithmID(AlgorithmID hashID)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    // use the pSpecified identifier
    AlgorithmID pSourceID = (AlgorithmID)AlgorithmID.pSpecified.clone();
    // An empty label gives a pSpecified parameter that is an empty OCTET STRING.
    byte [] pSourceOctets = new byte[0];
    return createOaepAlgorithmID((AlgorithmID)hashID.clone(), pSourceID,
      pSourceOctets);
  }

  /**
   * @param hash the hash parameter for the MaskGenerationAlgorithm.
   * @param pSourceAlg an identifier for the source of the
   *            label.
   * @param pSpecified_as_octets an octet string of an arbitrary value.
   * @return the RSAES-OAEP algorithm identifier, parameterized with the given hash algorithm.
   * @throws InvalidAlgorithmParameterException if the OAEP parameters cannot be created.
   * @throws NoSuchAlgorithmException if the given hash or MGF engine is not available.
   */
  public static AlgorithmID createOaepAlgorithmID(AlgorithmID hash, 
                                                  AlgorithmID pSourceAlg,
                                                  byte [] pSpecified_as_octets)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    SecurityProvider securityProvider = SecurityProvider.getSecurityProvider();
    AlgorithmID oaepAlgID = (AlgorithmID)AlgorithmID.rsaesOAEP.clone();

    // create mask generator algorithm
    AlgorithmID hashAlgID = hash;
    AlgorithmID mgfAlgID = (AlgorithmID)AlgorithmID.mgf1.clone();
    mgfAlgID.setParameter(hashAlgID.toASN1Object());

    // create PSpecified in RSAES-OAEP AlgID
    AlgorithmID pSpecifiedAlgID = (AlgorithmID)pSourceAlg;
    OCTET_STRING pSpecified = new OCTET_STRING(pSpecified_as_octets);
    pSpecifiedAlgID.setParameter(pSpecified);

    // create OAEP parameters
    MessageDigest hashEngine = null;
    MaskGenerationAlgorithm mgfEngine = null;
    try {
      hashEngine = securityProvider.getMessageDigest(hashAlgID);
      mgfEngine = securityProvider.getMaskGenerationAlgorithm(mgfAlgID);
      MGF1ParameterSpec mgf1Spec = new MGF1ParameterSpec(hash);
      // pass the hash engine to the MGF1 parameters
      mgf1Spec.setHashEngine(hashEngine);
      mgfEngine.setParameters(mgf1Spec);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidAlgorithmParameterException("Cannot init MGF engine: "
        + ex.toString());
    }

    // create RSAES-OAEP AlgorithmParameters
    RSAOaepParameterSpec oaepSpec = new RSAOaepParameterSpec(hashAlgID,
      mgfAlgID, pSpecifiedAlgID);
    oaepSpec.setHashEngine(hashEngine);
    oaepSpec.setMGFEngine(mgfEngine);
    // encode default values, too
    oaepSpec.setEncodeDefaultValues(Boolean.TRUE);

    AlgorithmParameters oaepParameters = null;
    try {
      oaepParameters = securityProvider.getAlgorithmParameters("RSAES-OAEP");
      oaepParameters.init(oaepSpec);
      oaepAlgID.setAlgorithmParameters(oaepParameters);
    } catch (InvalidParameterSpecException ex) {
      throw new InvalidAlgorithmParameterException("Cannot init OAEP params: "
        + ex.getMessage());
    }

    return oaepAlgID;
  }

}
