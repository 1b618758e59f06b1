package iaik.smime.ess.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.DebugCMS;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;
import iaik.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Utility class to handle ESS structures. It contains convenience methods to get instances e.g. of the ReceiptRequest
 * attached to the signed content.
 */
public class ESSUtil {
  // the debug mode.
  private static boolean debugMode = false;
  static {
    // The static flag starts false and is combined with the CMS debug setting using AND, so the
    // result is true only if both are true.
    debugMode = (DebugCMS.getDebugMode() && debugMode);
  }

  /**
   * Private constructor to prevent instantiation of this class.
   */
  private ESSUtil() {
  }

  /**
   * Get the receipt request from the signed content.  <br>
   * Note, that there can be only one or none receipt request included. If the SignerInfos contain different
   * receipt request attribute values, an exception is thrown.
   * @param content - the SignedContent.
   * @return the receipt request or null if no receipt request is included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different receipt requests are included.
   */
  public static ReceiptRequest getReceiptRequest(SignedContent content) throws CodingException, ESSException  {
    // Delegates to the array overload, so the rules on differing values apply across every
    // SignerInfo of the content.
    return getReceiptRequest(content.getSignerInfos());
  }

  /**
   * Get the receipt request from the SignerInfos.  <br>
   * Note, that there can be only one or none receipt request included. If the SignerInfos contain different
   * receipt request attribute values, an exception is thrown.
   * @param signerInfos - the SignerInfos.
   * @return the receipt request or null if no receipt request is included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different receipt requests are included.
   */
  public static ReceiptRequest getReceiptRequest(SignerInfo[] signerInfos) throws CodingException, ESSException  {
    // Consistency checking is on but allSameNull is off. Signers may omit the receipt request, but
    // every signer that includes it must carry an equal value.
    AttributeValue attrValue = getAttributeValue(signerInfos, ReceiptRequest.oid, true);
    ReceiptRequest receiptRequest = null;
    if (attrValue != null) {
      // The value may already be parsed into the typed class. Otherwise it is rebuilt from its
      // ASN.1 form, so callers always get a ReceiptRequest or null.
      if (attrValue instanceof ReceiptRequest) {
        receiptRequest = (ReceiptRequest) attrValue;
      } else {
        receiptRequest = new ReceiptRequest(attrValue.toASN1Object());
      }
    }

    return receiptRequest;
  }
  
  /**
   * Get the ML expansion history from the signed content.  <br>
   * Note, that there can be only one or none ML expansion history included. If the SignerInfos contain different
   * ML expansion history attribute values, an exception is thrown.
   * @param content - the SignedContent.
   * @return the ML expansion history or null if no ML expansion history is included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different ML expansion histories are included.
   */
  public static MLExpansionHistory getMLExpansionHistory(SignedContent content) throws CodingException, ESSException  {
    return getMLExpansionHistory(content.getSignerInfos());
  }

  /**
   * Get the ML expansion history from the SignerInfos.  <br>
   * Note, that there can be only one or none ML expansion history included. If the SignerInfos contain different
   * ML expansion history attribute values, an exception is thrown.
   * @param signerInfos - the SignerInfos.
   * @return the ML expansion history or null if no ML expansion history is included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different ML expansion histories are included.
   */
  public static MLExpansionHistory getMLExpansionHistory(SignerInfo[] signerInfos) throws CodingException, ESSException  {
    // Same rule as for the receipt request: the history may be missing from some signers, but all
    // values present must be equal.
    AttributeValue attrValue = getAttributeValue(signerInfos, MLExpansionHistory.oid, true);
    MLExpansionHistory mlExpHistory = null;
    if (attrValue != null) {
      // Returns the typed object directly when it is one; otherwise parses it from the generic
      // value's ASN.1 encoding.
      if (attrValue instanceof MLExpansionHistory) {
        mlExpHistory = (MLExpansionHistory) attrValue;
      } else {
        mlExpHistory = new MLExpansionHistory(attrValue.toASN1Object());
      }
    }

    return mlExpHistory;
  }
  
  /**
   * Get the ESSSecurityLabel from the signed content.  <br>
   * Note, that there can be only one or none ESSSecurityLabel included. If the SignerInfos contain different
   * ESSSecurityLabel attribute values, or the attribute is not included in all SignerInfos, an exception is thrown.
   * @param content - the SignedContent.
   * @return the ESSSecurityLabel or null if no ESSSecurityLabel is included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different ESSSecurityLabels are included.
   */
  public static ESSSecurityLabel getESSSecurityLabel(SignedContent content) throws CodingException, ESSException  {
    return getESSSecurityLabel(content.getSignerInfos());
  }
  
  /**
   * Get the ESSSecurityLabel from the SignerInfos.  <br>
   * Note, that there can be only one or none ESSSecurityLabel included. If the SignerInfos contain different
   * ESSSecurityLabel attribute values, or the attribute is not included in all SignerInfos, an exception is thrown.
   * @param signerInfos - the SignerInfos.
   * @return the ESSSecurityLabel or null if no ESSSecurityLabel is included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different ESSSecurityLabels are included.
   */
  public static ESSSecurityLabel getESSSecurityLabel(SignerInfo[] signerInfos) throws CodingException, ESSException  {
    // Unlike the receipt request and the expansion history, a security label must be present in
    // all SignerInfos or in none (allSameNull is true).
    AttributeValue attrValue = getAttributeValue(signerInfos, ESSSecurityLabel.oid, true, true);
    ESSSecurityLabel label = null;
    if (attrValue != null) {
      if (attrValue instanceof ESSSecurityLabel) {
        label = (ESSSecurityLabel) attrValue;
      } else {
        label = new ESSSecurityLabel((ASN1Object) attrValue.toASN1Object());
      }
    }

    return label;
  }
  
  /**
   * Get the EquivalentLabels from the signed content.  <br>
   * Note, that there can be only one or none EquivalentLabels included. If the SignerInfos contain different
   * EquivalentLabels attribute values, or the attribute is not included in all SignerInfos, an exception is thrown.
   * @param content - the SignedContent.
   * @return the EquivalentLabels or null if no EquivalentLabels is included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different EquivalentLabels are included.
   */
  public static EquivalentLabels getEquivalentLabels(SignedContent content) throws CodingException, ESSException  {
    return getEquivalentLabels(content.getSignerInfos());
  }
  
  /**
   * Get the EquivalentLabels from the SignerInfos.  <br>
   * Note, that there can be only one or none EquivalentLabels included. If the SignerInfos contain different
   * EquivalentLabels attribute values, or the attribute is not included in all SignerInfos, an exception is thrown.
   * @param signerInfos - the SignerInfos.
   * @return the EquivalentLabels or null if no EquivalentLabels is included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different EquivalentLabels are included.
   */
  public static EquivalentLabels getEquivalentLabels(SignerInfo[] signerInfos) throws CodingException, ESSException  {
    // Like the security label, this attribute must be present in every SignerInfo or in none.
    AttributeValue attrValue = getAttributeValue(signerInfos, EquivalentLabels.oid, true, true);
    EquivalentLabels equivLabels = null;
    if (attrValue != null) {
      if (attrValue instanceof EquivalentLabels) {
        equivLabels = (EquivalentLabels) attrValue;
      } else {
        equivLabels = new EquivalentLabels(attrValue.toASN1Object());
      }
    }

    return equivLabels;
  }
  
  /**
   * Get the signed attribute value for the given oid from the signed content.  <br>
   * If consistency checking is enabled and the SignerInfos contain different attribute values,
   * an exception is thrown.
   * @param content - the SignedContent.
   * @param attrOID - the OID of the attribute.
   * @param checkConsistency - whether the attribute values of all SignerInfos are checked to be identical.
   * @return the attribute value or null if there is no such value included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different attribute values are included.
   */
  public static AttributeValue getAttributeValue(SignedContent content, ObjectID attrOID, boolean checkConsistency) throws CodingException, ESSException  {
    return getAttributeValue(content.getSignerInfos(), attrOID, checkConsistency, false);
  }
  
  /**
   * Get the signed attribute value for the given oid from the signed content.  <br>
   * If consistency checking is enabled and the SignerInfos contain different attribute values,
   * an exception is thrown.
   * @param content - the SignedContent.
   * @param attrOID - the OID of the attribute.
   * @param checkConsistency - whether the attribute values of all SignerInfos are checked to be identical.
   * @param allSameNull - if set to true (and consistency is checked), the Attributes either must all included or all missing,
   * otherwise an exception is thrown. False, the Attribute may be included only in some SignerInfos.
   * @return the attribute value or null if there is no such value included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different attribute values are included.
   */
  public static AttributeValue getAttributeValue(SignedContent content, ObjectID attrOID, boolean checkConsistency, boolean allSameNull) throws CodingException, ESSException  {
    return getAttributeValue(content.getSignerInfos(), attrOID, checkConsistency, allSameNull);
  }
  
  /**
   * Get the signed attribute value for the given oid from the SignerInfos.  <br>
   * If consistency checking is enabled and the SignerInfos contain different attribute values,
   * an exception is thrown.
   * @param signerInfos - the SignerInfos.
   * @param attrOID - the OID of the attribute.
   * @param checkConsistency - whether the attribute values of all SignerInfos are checked to be identical.
   * @return the attribute value or null if there is no such value included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different attribute values are included.
   */
  public static AttributeValue getAttributeValue(SignerInfo[] signerInfos, ObjectID attrOID, boolean checkConsistency) throws CodingException, ESSException  {
    // allSameNull is false, so SignerInfos without the attribute are tolerated.
    return getAttributeValue(signerInfos, attrOID, checkConsistency, false);
  }

  /**
   * Get the signed attribute value for the given oid from the SignerInfos.  <br>
   * If consistency checking is enabled and the SignerInfos contain different attribute values,
   * an exception is thrown.
   * @param signerInfos - the SignerInfos.
   * @param attrOID - the OID of the attribute.
   * @param checkConsistency - whether the attribute values of all SignerInfos are checked to be identical.
   * @param allSameNull - if set to true (and consistency is checked), the Attributes either must all included or all missing,
   * otherwise an exception is thrown. False, the Attribute may be included only in some SignerInfos.
   * @return the attribute value or null if there is no such value included.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different attribute values are included.
   */
  public static AttributeValue getAttributeValue(SignerInfo[] signerInfos, ObjectID attrOID, boolean checkConsistency, boolean allSameNull) throws CodingException, ESSException  {
    // Returns null when the array is empty or no SignerInfo has a non-null value for the OID; no
    // consistency check runs in that case.
    AttributeValue attrValue = null;
    boolean nullValuesOccured = false;
    
    int i;
    // After this loop, i is the index of the first SignerInfo whose attribute has a non-null
    // value, or signerInfos.length if there is none.
    for(i = 0; i < signerInfos.length; i++) {
      Attribute attr = signerInfos[i].getSignedAttribute(attrOID);
      if (attr != null) {
        attrValue = attr.getAttributeValue();
        if (attrValue != null) {
          break;
        }
        // The attribute is present but has no value. Scanning continues, and the flag is
        // remembered so that a later non-null value counts as a mismatch.
        nullValuesOccured = true;
      }
    }

    if ((attrValue != null) && checkConsistency) {
      if (nullValuesOccured) {
        // An earlier SignerInfo carried the attribute without a value, while a later one has a
        // value.
        throw new ESSException("SignerInfos contain different " + attrOID.getName() + " attributes!");
      }
      
      // The first non-null value was not found at index 0. Any earlier SignerInfo with an empty
      // attribute already threw above, so an earlier one must be missing the attribute entirely.
      if (allSameNull && i > 0) {
        throw new ESSException (attrOID.getName() + " attribute not included in all SignerInfos as required!");
      }

      // Skip the SignerInfo the value came from, so the comparison starts with the next one.
      // Example: with three signers and the value found at 0, indices 1 and 2 are compared.
      i++;
      for(int j = i; j < signerInfos.length; j++) {
        Attribute attr = signerInfos[j].getSignedAttribute(attrOID);
        if (attr == null) {
          if (allSameNull) {
            throw new ESSException (attrOID.getName() + " attribute not included in all SignerInfos as required!");
          }
          // Without allSameNull, a missing attribute in a later SignerInfo is accepted.
          continue;
        }
        // Comparison uses the value's equals. A later attribute whose value is null therefore
        // differs from the non-null first value.
        if (!attrValue.equals(attr.getAttributeValue())) {
          throw new ESSException("SignerInfos contain different " + attrOID.getName() + " attributes!");
        }
      }
    }
    
    return attrValue;
  }

  
  /**
   * Get the SignerInfos from the signed content that include the given signed attribute.  <br>
   * @param content - the SignedContent.
   * @param attrOID - the OID of the attribute.
   * @param checkConsistency - whether the attribute values of all SignerInfos are checked to be identical.
   * @param allSameNull - if set to true (and consistency is checked), the Attributes either must all included or all missing,
   * otherwise an exception is thrown. False, the Attribute may be included only in some SignerInfos.
   * @return the SignerInfos that include the given attribute.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different attribute values are included.
   */
  public static SignerInfo[] getSignerInfosWithAttribute(SignedContent content, ObjectID attrOID, boolean checkConsistency, boolean allSameNull) throws CodingException, ESSException  {
    return getSignerInfosWithAttribute(content.getSignerInfos(), attrOID, checkConsistency, allSameNull);
  }
  
  /**
   * Get the SignerInfos from the signed content that include the given signed attribute.  <br>
   * @param content - the SignedContent.
   * @param attrOID - the OID of the attribute.
   * @param checkConsistency - whether the attribute values of all SignerInfos are checked to be identical.
   * @return the SignerInfos that include the given attribute.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different attribute values are included.
   */
  public static SignerInfo[] getSignerInfosWithAttribute(SignedContent content, ObjectID attrOID, boolean checkConsistency) throws CodingException, ESSException  {
    return getSignerInfosWithAttribute(content.getSignerInfos(), attrOID, checkConsistency);
  }

  /**
   * Get the SignerInfos that include the given signed attribute.  <br>
   * @param signerInfos - the SignerInfos.
   * @param attrOID - the OID of the attribute.
   * @param checkConsistency - whether the attribute values of all SignerInfos are checked to be identical.
   * @return the SignerInfos that include the given attribute.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different attribute values are included.
   */
  public static SignerInfo[] getSignerInfosWithAttribute(SignerInfo[] signerInfos, ObjectID attrOID, boolean checkConsistency) throws CodingException, ESSException  {
    return getSignerInfosWithAttribute(signerInfos, attrOID, checkConsistency, false);
  }

  
  /**
   * Get the SignerInfos that include the given signed attribute.  <br>
   * @param signerInfos - the SignerInfos.
   * @param attrOID - the OID of the attribute.
   * @param checkConsistency - whether the attribute values of all SignerInfos are checked to be identical.
   * @param allSameNull - if set to true (and consistency is checked), the Attributes either must all included or all missing,
   * otherwise an exception is thrown. False, the Attribute may be included only in some SignerInfos.
   * @return the SignerInfos that include the given attribute.
   * @exception CodingException if an error occurred parsing the Attribute value.
   * @exception ESSException if different attribute values are included.
   */
  public static SignerInfo[] getSignerInfosWithAttribute(SignerInfo[] signerInfos, ObjectID attrOID, boolean checkConsistency, boolean allSameNull) throws CodingException, ESSException  {
    // Collects, in input order, every SignerInfo that carries the attribute, including those whose
    // attribute has a null value.
    Vector allSignerInfos = new Vector();
    boolean nullValuesOccured = false;
    AttributeValue attrValue = null;
    
    int i;
    // As in getAttributeValue, i ends at the first SignerInfo with a non-null value, or at
    // signerInfos.length if none has one.
    for(i = 0; i < signerInfos.length; i++) {
      Attribute attr = signerInfos[i].getSignedAttribute(attrOID);
      if (attr != null) {
        attrValue = attr.getAttributeValue();
        // Added before the break, so the SignerInfo that supplied the value is part of the result.
        allSignerInfos.addElement(signerInfos[i]);
        if (attrValue != null) {
          break;
        }
        nullValuesOccured = true;
      }
    }

    if (checkConsistency && allSameNull && i > 0 && !allSignerInfos.isEmpty()) {
      throw new ESSException (attrOID.getName() + " attribute not included in all SignerInfos as required!");
    }

    
    // Resumes after the found index. If no value was found, i becomes length + 1 and the second
    // loop does not run.
    i++;
    for(int j = i; j < signerInfos.length; j++) {
      Attribute attr = signerInfos[j].getSignedAttribute(attrOID);
      if (attr != null) {
        if (attrValue != null) {
          // The value comparison happens only when consistency checking is requested.
          if (checkConsistency && !(attrValue.equals(attr.getAttributeValue()))) {
            throw new ESSException("SignerInfos contain different " + attrOID.getName() + " attributes!");
          }

          // An earlier attribute without a value combined with a later valued one is rejected even
          // when checkConsistency is false.
          if (nullValuesOccured) {
            throw new ESSException("SignerInfos contain different " + attrOID.getName() + " attributes!");
          }
        }

        allSignerInfos.addElement(signerInfos[j]);
      } else if (checkConsistency && allSameNull) {
        throw new ESSException (attrOID.getName() + " attribute not included in all SignerInfos as required!");
      }
    }
    
    // Copies into an array sized to the matches; the array is empty, not null, when nothing
    // matched.
    SignerInfo[] requestedSignerInfos = new SignerInfo[allSignerInfos.size()];
    allSignerInfos.copyInto(requestedSignerInfos);
    
    return requestedSignerInfos;
  }

  /**
   * Get the first SignerInfo that includes the given signed attribute. This method is to be invoked, if it is
   * ensured, that all attributes of that type are identical.
   * @param signedContent - the SignedContent.
   * @param attrOID - the OID of the attribute.
   * @return the first SignerInfo including the given signed attribute, or null if there is none.
   * @exception CodingException if an error occurred parsing the Attribute value.
   */
  public static SignerInfo getFirstSignerInfoWithAttribute(SignedContent signedContent, ObjectID attrOID) throws CodingException {
    return getFirstSignerInfoWithAttribute(signedContent.getSignerInfos(), attrOID);
  }
  
  /**
   * Get the first SignerInfo that includes the given signed attribute. This method is to be invoked, if it is
   * ensured, that all attributes of that type are identical.
   * @param signerInfos - the SignerInfos.
   * @param attrOID - the OID of the attribute.
   * @return the first SignerInfo including the given signed attribute, or null if there is none.
   * @exception CodingException if an error occurred parsing the Attribute value.
   */
  public static SignerInfo getFirstSignerInfoWithAttribute(SignerInfo[] signerInfos, ObjectID attrOID) throws CodingException {
    SignerInfo next = null;
    // Returns on the first SignerInfo that has the attribute at all. Its value is not examined,
    // and it may be null.
    for(int i = 0; i < signerInfos.length; i++) {
      if (signerInfos[i].getSignedAttribute(attrOID) != null) {
        next = signerInfos[i];
        break;
      }
    }
    
    return next;
  }
  
  
  /**
   * Gets all mail addresses that the given general names contain.
   * @param generalNames - the general names.
   * @return the array containing all mail addresses.
   */
  public static String[] getMailAddresses(GeneralNames[] generalNames) {
    Vector result = new Vector();
    // A null array yields an empty result array, never null.
    if (generalNames != null) {
      for(int i = 0; i < generalNames.length; i++) {
        for(Enumeration esnum = generalNames[i].getNames(); esnum.hasMoreElements(); ) {
          GeneralName next = (GeneralName) esnum.nextElement();
          // Only rfc822Name entries are collected. Other name types are skipped, and the addresses
          // keep the order in which they were enumerated.
          if (next.getType() == GeneralName.rfc822Name) {
            result.addElement(next.getName());
          }
        }
      }
    }
    
    String[] tmp = new String[result.size()];
    result.copyInto(tmp);
    
    return tmp;
  }
  
  /**
   * Gets all mail addresses that the given general names contain.
   * @param generalNames - the general names.
   * @return the array containing all mail addresses.
   */
  public static String[] getMailAddresses(GeneralNames generalNames) {
    Vector result = new Vector();
    // A null GeneralNames yields an empty array.
    if (generalNames != null) {
      for(Enumeration esnum = generalNames.getNames(); esnum.hasMoreElements(); ) {
        GeneralName next = (GeneralName) esnum.nextElement();
        if (next.getType() == GeneralName.rfc822Name) {
          result.addElement(next.getName());
        }
      }
    }
    
    String[] tmp = new String[result.size()];
    result.copyInto(tmp);
    
    return tmp;
  }
  
  
  /**
   * Tries to parse the enclosed email address from the given string. If found, the address without the
   * enclosing angle brackets is returned, if not, the string is returned unchanged.
   * @param address - the email address to be parsed.
   * @return the parsed email address if one was found, the given address otherwise.
   */
  public static String parseAddress(String address) {
    if (address == null) {
      throw new NullPointerException("Cannot parse null address!");
    }
    
    int idxStartAngle = address.indexOf('<');
    int idxEndAngle = address.indexOf('>');
    if (idxEndAngle == -1) {
      idxEndAngle = address.length();
    }
    return address.substring(idxStartAngle+1, idxEndAngle);
  }
  
  
  /**
   * Compares two GeneralNames for equality. If the given type is either <i>otherName</i>, <i>x400Address</i>
   * or <i>ediPartyName</i>, these objects are converted to their DER encodings and these are then compared. <p>
   * If the type is <i>rfc822Name</i>, the parsed addresses are compared. If the type is <i>dNSName</i>,
   * <i>directoryName</i>, <i>uniformResourceIdentifier</i>, <i>iPAddress</i> or <i>registeredID</i> the
   * values must match.
   * @param gn1 - the general name to compare.
   * @param gn2 - the general name to compare.
   * @return true if the given general names are equal, otherwise false.
   */
  public static boolean compareGeneralName(GeneralName gn1, GeneralName gn2) {
    // Null names are rejected with an exception rather than treated as unequal.
    if ( (gn1 == null) || (gn2 == null) ) {
      throw new NullPointerException("Cannot compare null names!");
    }
    
    int type = gn1.getType();
    // Names of different types are never equal, so later casts can rely on both values having the
    // same kind.
    if (type != gn2.getType()) {
      return false;
    }
    
    boolean result = false;
    Object value1 = gn1.getName();
    Object value2 = gn2.getName();
    // in case the types are equal, we try to get them as their underlying DER encoding and compare these.
    switch(type) {
      case GeneralName.rfc822Name:
        value1 = parseAddress((String) value1);
        value2 = parseAddress((String) value2);
        result = value1.equals(value2);
        break;
      
      case GeneralName.ediPartyName:
      case GeneralName.x400Address:
      case GeneralName.otherName:
        // These types are compared by their DER encodings rather than by object equals.
        byte[] der1 = DerCoder.encode((ASN1Object) value1);
        byte[] der2 = DerCoder.encode((ASN1Object) value2);
        result = CryptoUtils.equalsBlock(der1, der2);
        break;

      case GeneralName.dNSName:
      case GeneralName.directoryName:
      case GeneralName.uniformResourceIdentifier:
      case GeneralName.iPAddress:
      case GeneralName.registeredID:
        result = value1.equals(value2);
        break;
        
      default:
        // Any type not listed above throws instead of returning false.
        throw new IllegalArgumentException("GeneralName: type " + type + " not implemented yet!");
    }

    
    return result;
  }
 
  /**
   * Compares two GeneralNames objects for equality. The contained names are compared in sequence
   * using their <i>equals</i> method.
   * @param gn1 - the general names to compare.
   * @param gn2 - the general names to compare.
   * @return true if the given general names are equal, otherwise false.
   */
  public static boolean compareGeneralNames(GeneralNames gn1, GeneralNames gn2) {
    if ( (gn1 == null) || (gn2 == null) ) {
      throw new NullPointerException("Cannot compare null names!");
    }
    
    // compare names in strict sequence.
    Enumeration esnum1 = gn1.getNames();
    Enumeration esnum2 = gn2.getNames();
    while (esnum1.hasMoreElements()) {
      if (!esnum2.hasMoreElements()) {
        return false;
      }
      if (!(esnum1.nextElement().equals(esnum2.nextElement())) ) {
        return false;
      }
    }
    // All entries of the first list matched; the lists are equal only if the second one is
    // exhausted too, so a longer second list gives false.
    return !esnum2.hasMoreElements();
  }

  /**
   * Creates a new GeneralName of type <i>rfc822Name</i> with the given address. If it is enclosed in angle brackets,
   * they are stripped.  
   * @param emailAddress the rfc822Name.
   * @return the GeneralName with type <i>rfc822Name</i> and the given address.
   */
  public static GeneralName createGeneralName(String emailAddress) {
    // The address is passed through parseAddress, so a bracketed display form is reduced to the
    // bare address. A null address throws NullPointerException.
    return new GeneralName(GeneralName.rfc822Name, parseAddress(emailAddress));
  }
  
  /**
   * Creates a new GeneralNames object with the given address as the only entry: types <i>rfc822Name</i> . 
   * If it is enclosed in angle brackets, they are stripped.
   *  
   * @param emailAddress the rfc822Name.
   * @return the GeneralNames object with the given address as the only entry .
   */
  public static GeneralNames createGeneralNames(String emailAddress) {
    return new GeneralNames(createGeneralName(emailAddress));
  }

  /**
   * Method to convert the given certificate chain into an array of X509Certificates generated from their
   * encodings by the X.509 CertificateFactory of the given provider.
   * @param certChain - the Certificate chain .
   * @param provider String name of the provider used to convert the certificates.
   * @return the converted chain, or null if the given chain is null.
   * @exception CertificateException if the conversion failed.
   * @exception NoSuchProviderException if the provider is not available.
   */
  public static X509Certificate[] convertCertificateChain(Certificate[] certChain, String provider) throws CertificateException, NoSuchProviderException {
    X509Certificate[] result = null;
    // A null chain returns null. An empty chain returns an empty array, unlike the single-argument
    // overload, which returns null for an empty chain.
    if (certChain != null) {
      result = new X509Certificate[certChain.length];
      // The factory is requested even when the chain is empty, so an unknown provider still
      // throws.
      CertificateFactory certFact = CertificateFactory.getInstance("X.509", provider);
      for(int i = 0; i < certChain.length; i++) {
        // Each certificate is re-parsed from its encoding by the chosen provider. A failure on any
        // entry aborts the whole conversion.
        result[i] = (X509Certificate) certFact.generateCertificate(new ByteArrayInputStream(certChain[i].getEncoded()));
      }
    }
    return result;
  }

  /**
   * Method to convert the given certificate into an X509Certificate generated from its encoding
   * by the X.509 CertificateFactory of the given provider.
   * @param cert - the Certificate.
   * @param provider String name of the provider used to convert the certificate.
   * @return the converted certificate, or null if the given certificate is null.
   * @exception CertificateException if the conversion failed.
   * @exception NoSuchProviderException if the provider is not available.
   */
  public static X509Certificate convertCertificate(Certificate cert, String provider) throws CertificateException, NoSuchProviderException {
    X509Certificate result = null;
    if (cert != null) {
      CertificateFactory certFact = CertificateFactory.getInstance("X.509", provider);
      result = (X509Certificate) certFact.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }
    return result;
  }

  /**
   * This method converts the key specified by the first argument into the corresponding Key object
   * generated by the given provider.
   * @param key - the Key.
   * @param provider the provider string.
   * @return - the Key generated by the given provider.
   * @exception InvalidKeyException if the key could not be converted.
   * @exception NoSuchProviderException if the provider is not available.
   * @exception NoSuchAlgorithmException if the key algorithm is not supported by the provider.
   */
  public static Key convertKey(Key key, String provider) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
    // Secret keys need a SecretKeyFactory, while public and private keys go through a KeyFactory.
    // Both are looked up by the key's algorithm name at the given provider.
    if (key instanceof SecretKey) {
      SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), provider);
      key = factory.translateKey((SecretKey) key);
    } else {
      KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), provider);
      key = factory.translateKey(key);
    }

    return key;
  }
  
  /**
   * Method to convert the given certificate into an {@link iaik.x509.X509Certificate}.
   * If the certificate is already of type <i>iaik.x509.X509Certificate</i>, it is taken as is. If not 
   * it is converted from its encoding.
   * @param cert - the Certificate.
   * @return the given certificate as <i>iaik.x509.X509Certificate</i>.
   * @exception CertificateException if the conversion failed.
   */
  public static iaik.x509.X509Certificate convertCertificate(Certificate cert) throws CertificateException {
    iaik.x509.X509Certificate result = null;
    if (cert != null) {
      // An instance of the library's own class is returned as is; no copy is made.
      if (cert instanceof iaik.x509.X509Certificate) {
        result = (iaik.x509.X509Certificate) cert;
      } else {
        result = new iaik.x509.X509Certificate(cert.getEncoded());
      }
    }
    return result;
  }
  
  
  /**
   * Method to convert the given certificate chain into an array of {@link iaik.x509.X509Certificate}s.
   * If the certificate is already of type <i>iaik.x509.X509Certificate</i>, it is taken as is. If not 
   * it is converted from its encoding.
   * @param certChain - the Certificate chain .
   * @return the given chain as <i>iaik.x509.X509Certificate</i>, or null if the chain is null or empty.
   * @exception CertificateException if the conversion failed.
   */
  public static iaik.x509.X509Certificate[] convertCertificateChain(Certificate[] certChain) throws CertificateException {
    iaik.x509.X509Certificate[] result = null;
    // Unlike the provider-based overload, an empty chain gives null here.
    if ( (certChain != null) && (certChain.length > 0) ) {
      result = new iaik.x509.X509Certificate[certChain.length];
      for(int i = 0; i < certChain.length; i++) {
        result[i] = convertCertificate(certChain[i]);
      }
    }
    return result;
  }

}
