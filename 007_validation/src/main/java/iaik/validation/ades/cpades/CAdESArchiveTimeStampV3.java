/*
 * Validates each archive-time-stamp-v3 unsigned attribute of one signer. internLoad collects these
 * attributes and reports whether any exist. For each attribute, internValidate takes the hash
 * index out of the embedded time-stamp token with readHashIndex, recomputes the archive imprint
 * from the signed data, verifies the token and validates its TSA certificate. Every attribute
 * gives one sub-result, and each certificate outcome is stored in the driver's shared PKI results.
 * Timestamps that pass all checks are collected for getTimeStamps, so that list is only filled
 * once internValidate has run.
 */
package iaik.validation.ades.cpades;

import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSAttribute;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.AtsHashIndex;
import iaik.pdf.asn1objects.AtsHashIndexv3;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.CadesLTAParameters;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.validation.ades.AdESTimeStamp;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationDriver;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Validation unit for the archive-time-stamp-v3 attributes.
 */
public class CAdESArchiveTimeStampV3 extends CAdESProperty {

  public static String NAME = "archive-time-stamp-v3";

  static {
    // Registration runs when the class is initialized and maps NAME to this class in
    // ValidationDriver; levels then refer to the unit by NAME, as CAdESBaseLineLTA does.
    ValidationDriver.registerProperty(NAME, CAdESArchiveTimeStampV3.class);
  }

  /**
   * Filled by internLoad; internValidate reads its length without a null check, so it relies on
   * internLoad having returned true.
   */
  private Attribute[] attributes;
  private SignedDataStream stream;
  private SignedDataValidationDriver context;
  /**
   * Holds only timestamps whose token verified and whose TSA certificate was valid.
   */
  private List<AdESTimeStamp> timeStamps;

  public CAdESArchiveTimeStampV3(SignedDataValidationDriver context) {
    super(NAME, context.getSignerInfo());
    stream = context.getSignedData();
    this.context = context;
    timeStamps = new ArrayList<AdESTimeStamp>();
  }

  protected boolean internLoad() {
    attributes = signerInfo_
        .getUnsignedAttributes(ArchiveTimeStampv3.oid);
    // Returns true only when at least one attribute is present; a null or empty array means the
    // property is absent.
    return (attributes != null) && (attributes.length > 0);
  }

  protected void internValidate() throws CPXLevelValidationException {
    // Set as soon as a token verifies, before its TSA certificate is checked, so a certificate
    // failure alone does not turn the overall result INCOMPLETE.
    boolean atLeastOneValid = false;;

    for (int i=0; i<attributes.length; i++) {
      iaik.pdf.asn1objects.ArchiveTimeStampv3 timeStamp;
      try {
        CMSAttribute attribute = (CMSAttribute) attributes[i];
        ArchiveTimeStampv3 ats = (ArchiveTimeStampv3) attribute.getAttributeValue();

        // a little hack
        TimeStampToken temp = new TimeStampToken(ats.toASN1Object());
        // The token is read again as a plain TimeStampToken only to get the hash algorithm of its
        // message imprint, which the recomputed imprint must use.
        AlgorithmID catsHashAlgorithm = temp.getTSTInfo().getMessageImprint().getHashAlgorithm();


        // The whole attribute encoding is passed because readHashIndex unwraps the attribute's
        // SEQUENCE and SET itself.
        byte[] cats = readHashIndex(new ByteArrayInputStream(attribute
                .getEncoded())
        );


        // Null also comes back when readHashIndex fails to parse, so a broken index is reported
        // the same way as a missing one.
        if (cats == null) {
          // ATSHashIndex not present
          result_.addSubResult("ats-hash-index-v2 not "
                  + "present in TimeStamp " + Integer.toString(i+1),
                  "INCOMPLETE", false);
          continue;
        }

        // The imprint is recomputed over the signed data and this signer with the token's hash
        // algorithm and the raw hash index values.
        byte[] imprint =
                CadesLTAParameters.calculateArchiveTimestampImprint(stream, signerInfo_,
                        catsHashAlgorithm, cats);


        // Rebuilt with the recomputed imprint; a CmsCadesException raised later is reported as a
        // wrong imprint.
        timeStamp = new ArchiveTimeStampv3(ats.toASN1Object(), imprint);
      } catch (NoSuchAlgorithmException e) {
        // All three parse failures give the same INCOMPLETE sub-result, numbered from 1, so the
        // first attribute is reported as "TimeStamp 1".
        result_.addSubResult("Error while parsing TimeStamp " + Integer.toString(i+1),
                "INCOMPLETE", false);
        continue;
      } catch (CodingException e) {
        result_.addSubResult("Error while parsing TimeStamp " + Integer.toString(i+1),
                "INCOMPLETE", false);
        continue;
      } catch (CMSParsingException e) {
        result_.addSubResult("Error while parsing TimeStamp " + Integer.toString(i+1),
                "INCOMPLETE", false);
        continue;
      }

      try {
        /* the archive-time-stamp-v3 is not signed by the end sender */
        timeStamp.verifyTimeStampToken(null);
        atLeastOneValid = true;


        /* validate timeStamps certificate */
        X509Certificate tsaCertificate = (X509Certificate)timeStamp.getTimeStampToken().getSigningCertificate();
        LevelPKIResultWrapper resWrapper =
                AdESValidationUtils.validateCertificate(tsaCertificate,
                context.getValidationMaterial(), context.getPkiResults(),
                        context.getValidationSettings(), false);

        // Stored even when the certificate is invalid, so the shared results hold the outcome for
        // every TSA certificate whose token verified.
        context.getPkiResults().putTimeStampCertResult(tsaCertificate, resWrapper);

        // An invalid TSA certificate gives an INVALID sub-result and keeps the timestamp out of
        // timeStamps.
        if (!resWrapper.isCertificateValid()) {
          result_.addSubResult("Certificate from TimeStamp " + Integer.toString(i + 1) +
                  " is invalid", "INVALID", false);
          continue;
        }

        timeStamps.add(new AttributeTimeStamp(timeStamp));

        result_.addSubResult("TimeStamp " + Integer.toString(i+1) + " is valid", "VALID", false);
      } catch (TspVerificationException e) {
        result_.addSubResult("TimeStamp " + Integer.toString(i+1)
                + " is cryptographically invalid", "INVALID", false);
      } catch (CmsCadesException e) {
        result_.addSubResult("TimeStamp " + Integer.toString(i+1)
                + " got wrong imprint!", "INVALID", false);
      }

    }


    // The overall code is forced to INCOMPLETE only when no token verified; otherwise this method
    // leaves it untouched.
    if (!atLeastOneValid) {
      result_.setResultCode("INCOMPLETE");
    }
  }

  /**
   * Returns the raw bytes inside the value SET of the time-stamp token's hash-index attribute,
   * with no OID or wrapper. Returns null when neither index attribute is present or when an IO or
   * CMS parse error occurs.
   */
  private static byte[] readHashIndex(InputStream archiveTimestampAttributeBytes) {
    DerInputStream der = new DerInputStream(archiveTimestampAttributeBytes);
    try {
      try {
        // The attribute is a SEQUENCE of a type OID, which is skipped, and a SET of values whose
        // content is the time-stamp token's SignedData.
        DerInputStream attributeStream = der.readSequence();
        attributeStream.readObjectID();
        DerInputStream attrValues = attributeStream.readSet();

        SignedDataStream timeStampSignedData = new SignedDataStream(attrValues);
        // the content has to be consumed before the signer infos can be accessed
        Util.readStream(new DerInputStream(
                timeStampSignedData.getInputStream()));

        // Only the first signer of the time-stamp token is consulted; ats-hash-index-v3 is looked
        // for first, then ats-hash-index.
        SignerInfo tstSignerInfo = timeStampSignedData.getSignerInfos()[0];
        CMSAttribute catsHashIndexsV3 = (CMSAttribute) tstSignerInfo.getUnsignedAttribute(AtsHashIndexv3.oid);
        if (catsHashIndexsV3 == null) {
          catsHashIndexsV3 = (CMSAttribute) tstSignerInfo.getUnsignedAttribute(AtsHashIndex.oid);
        }
        if (catsHashIndexsV3 == null) {
          return null;
        }

        // The hash-index attribute is encoded and unwrapped in the same way as the outer
        // attribute, so only the contents of its value SET are returned.
        byte[] catsHashIndexsV3Bytes = catsHashIndexsV3.getEncoded();
        der = new DerInputStream(new ByteArrayInputStream(catsHashIndexsV3Bytes));
        attributeStream = der.readSequence();
        attributeStream.readObjectID();
        attrValues = attributeStream.readSet();



        return Util.readStream(attrValues);
      } catch (IOException e) {
        return null;
      }catch (CMSParsingException e) {
        return null;
      }
    } finally {
      // A failure to close is ignored because the return value is already fixed.
      try {
        der.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * A read-only view of the live list: it is empty before internValidate runs and reflects any
   * later additions.
   */
  public List<AdESTimeStamp> getTimeStamps() {
    return Collections.unmodifiableList(timeStamps);
  }
}
