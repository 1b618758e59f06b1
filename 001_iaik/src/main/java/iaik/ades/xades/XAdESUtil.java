/*
 * Reads a parsed XAdES signature's qualifying properties and turns them into plain results: checks
 * on whether unsigned time stamps are present, arrays of the certificates, CRLs and OCSP responses
 * carried in the unsigned properties, the signer certificate from KeyInfo, and sets of TimeStamp
 * objects. Each getter walks QualifyingProperties, then the signed or unsigned properties, then
 * the signature-level properties, and returns null or an empty result as soon as a level is
 * absent. The time-stamp set builders share one pattern: read the time and TSA certificate from
 * each token, check the token signature against that certificate, and wrap the outcome with any
 * per-stamp validation data converted by the private to* helpers. No state is kept between calls.
 */
package iaik.ades.xades;

import iaik.ades.TimeStamp;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

public class XAdESUtil
{

  /**
   * Returns true when the unsigned signature properties hold at least one archive, references or
   * signature time stamp. Any absent level on the path, or all three lists null or empty, gives
   * false. Several methods below use it as the gate before chaining through the unsigned
   * properties without null checks; sig itself must be non-null.
   */
  public static boolean containsContentTimestamp (final XAdESSignature sig)
  {
    QualifyingProperties qp;
    if ((qp = sig.getQualifyingProperties ()) == null)
      return false;
    UnsignedProperties up;
    if ((up = qp.getUnsignedProperties ()) == null)
      return false;
    UnsignedSignatureProperties usp;
    if ((usp = up.getUnsignedSignatureProperties ()) == null)
      return false;
    // Lists are checked in the order archive, references, signature, and the first non-empty one
    // ends the search.
    if (usp.getArchiveTimeStamps () != null
        && usp.getArchiveTimeStamps ().size () > 0)
      return true;
    if (usp.getRefsTimeStamps () != null && usp.getRefsTimeStamps ().size () > 0)
      return true;
    if (usp.getSignatureTimeStamps () != null
        && usp.getSignatureTimeStamps ().size () > 0)
      return true;

    return false;
  }

  /**
   * Same walk as containsContentTimestamp, but true only for a non-empty signature time-stamp
   * list.
   */
  public static boolean containsSignatureTimestamp (final XAdESSignature sig)
  {
    QualifyingProperties qp;
    if ((qp = sig.getQualifyingProperties ()) == null)
      return false;
    UnsignedProperties up;
    if ((up = qp.getUnsignedProperties ()) == null)
      return false;
    UnsignedSignatureProperties usp;
    if ((usp = up.getUnsignedSignatureProperties ()) == null)
      return false;
    if (usp.getSignatureTimeStamps () != null
        && usp.getSignatureTimeStamps ().size () > 0)
      return true;

    return false;
  }

  /**
   * Returns the archive, references and signature time stamps concatenated in that order, or null
   * when containsContentTimestamp is false. A null list is skipped, so two archive stamps and one
   * signature stamp give a three-element list with the archive stamps first.
   */
  public static List<XAdESTimeStamp> extractContentTimestamps (
      final XAdESSignature sig)
  {
    if (!XAdESUtil.containsContentTimestamp (sig))
      return null;
    UnsignedSignatureProperties usp;
    // The chain needs no null checks here because the guard above returned true only when each
    // level was present.
    if ((usp = sig.getQualifyingProperties ().getUnsignedProperties ()
        .getUnsignedSignatureProperties ()) != null)
    {
      List l;
      l = new ArrayList ();
      if (usp.getArchiveTimeStamps () != null)
        l.addAll (usp.getArchiveTimeStamps ());
      if (usp.getRefsTimeStamps () != null)
        l.addAll (usp.getRefsTimeStamps ());
      if (usp.getSignatureTimeStamps () != null)
        l.addAll (usp.getSignatureTimeStamps ());

      return l;
    }
    return null;

  }

  /**
   * Returns only the signature time stamps as a new list. The gate is containsContentTimestamp, so
   * a signature with archive or references stamps but no signature stamps yields an empty list,
   * while one with none of the three yields null.
   */
  public static List<XAdESTimeStamp> extractSignatureTimestamps (
      final XAdESSignature sig)
  {
    if (!XAdESUtil.containsContentTimestamp (sig))
      return null;
    UnsignedSignatureProperties usp;
    if ((usp = sig.getQualifyingProperties ().getUnsignedProperties ()
        .getUnsignedSignatureProperties ()) != null)
    {
      List l;
      l = new ArrayList ();
      if (usp.getSignatureTimeStamps () != null)
        l.addAll (usp.getSignatureTimeStamps ());

      return l;
    }
    return null;

  }

  /**
   * Collects the certificates in the unsigned CertificateValues. Returns null if any level or the
   * certificate list is missing, and an empty array if the list holds no
   * EncapsulatedX509Certificate entries.
   */
  public static X509Certificate[] extractSuppliedCertificates (
      final XAdESSignature sig)
  {
    UnsignedSignatureProperties usp;
    if ((usp = XAdESUtil.getUnsignendSignatureProperties (sig)) == null)
      return null;
    CertificateValues cv;
    if ((cv = usp.getCertificateValues ()) == null)
      return null;
    final List obj;
    if ((obj = cv.getCertificates ()) == null)
      return null;

    final List result;
    result = new ArrayList ();

    final Iterator it;
    it = obj.iterator ();
    Object tmp;
    while (it.hasNext ())
    {
      // Entries of any other type are passed over without notice.
      if ((tmp = it.next ()) instanceof EncapsulatedX509Certificate)
      {
        // The cast expects the encapsulated certificate to be an instance of the iaik
        // X509Certificate class imported here.
        result.add ((X509Certificate) ((EncapsulatedX509Certificate) tmp)
            .getX509Certificate ());
      }
    }
    return (X509Certificate[]) result.toArray (new X509Certificate[] {});
  }

  /**
   * Converts the unsigned CRL values to an array, or null when the revocation values or their CRL
   * list are absent. Each list element is cast to EncapsulatedCRLValue, so the list is expected to
   * hold only those.
   */
  public static X509CRL[] extractSuppliedCRLs (final XAdESSignature sig)
  {
    RevocationValues rv;

    if ((rv = XAdESUtil.getRevocationValues (sig)) == null)
      return null;

    final List obj;
    if ((obj = rv.getCRLValues ()) == null)
      return null;

    final List result;
    result = new ArrayList ();
    final Iterator it;
    it = obj.iterator ();

    while (it.hasNext ())
    {
      // The cast through Object lets the compiler accept converting getCRL's declared type to
      // X509CRL; the runtime object must still be an X509CRL.
      result.add ((X509CRL) (Object) ((EncapsulatedCRLValue) it.next ())
          .getCRL ());
    }
    return (X509CRL[]) result.toArray (new X509CRL[] {});
  }

  /**
   * Parses each encapsulated OCSP value into an OCSPResponse and leaves out any value whose
   * parsing throws, so three values with one malformed give a two-element array. Returns null when
   * the revocation values or the OCSP list are absent.
   */
  public static OCSPResponse[] extractSuppliedOCSPResponses (
      final XAdESSignature sig)
  {
    RevocationValues rv;

    if ((rv = XAdESUtil.getRevocationValues (sig)) == null)
      return null;
    final List obj;
    if ((obj = rv.getOCSPValues ()) == null)
      return null;
    final List result;
    result = new ArrayList ();
    final Iterator it;
    it = obj.iterator ();
    EncapsulatedOCSPValue tmp;
    while (it.hasNext ())
    {
      try
      {
        result.add (new OCSPResponse ((tmp = (EncapsulatedOCSPValue) it.next ())
            .getOCSPResponse ()));
      } catch (final Exception e)
      {
        // cannot parse this response
        continue;
      }
    }

    return (OCSPResponse[]) result.toArray (new OCSPResponse[] {});

  }

  /**
   * Returns null at the first missing level; the extract and revocation getters rely on this
   * instead of repeating the walk.
   */
  public static UnsignedSignatureProperties getUnsignendSignatureProperties (
      final XAdESSignature sig)
  {
    QualifyingProperties qp;
    if ((qp = sig.getQualifyingProperties ()) == null)
      return null;
    UnsignedProperties up;
    if ((up = qp.getUnsignedProperties ()) == null)
      return null;
    return up.getUnsignedSignatureProperties ();

  }

  /**
   * Same walk over the signed side, giving the SignedSignatureProperties or null.
   */
  public static SignedSignatureProperties getSignedSignaturePorperties (
      final XAdESSignature sig)
  {
    QualifyingProperties qp;
    if ((qp = sig.getQualifyingProperties ()) == null)
      return null;
    SignedProperties sp;
    if ((sp = qp.getSignedProperties ()) == null)
      return null;
    return sp.getSignedSignatureProperties ();
  }

  /**
   * Revocation values of the signature itself, not those attached to a single time stamp; null if
   * any level is missing.
   */
  public static RevocationValues getRevocationValues (final XAdESSignature sig)
  {
    UnsignedSignatureProperties usp;

    if ((usp = XAdESUtil.getUnsignendSignatureProperties (sig)) == null)
      return null;

    return usp.getRevocationValues ();
  }

  /**
   * Builds one TimeStamp per signature time stamp and returns an empty set, never null, when
   * containsContentTimestamp is false or the unsigned signature properties are absent. Each result
   * carries the token time, the TSA certificate, its signature algorithm name, whether the token
   * signature verifies against that certificate, and the validation data stored for that stamp.
   * Results that are equal under XAdESTStamp's equals collapse into one entry of the HashSet.
   */
  public static Set<TimeStamp> getSignatureTimeStamps (final XAdESSignature sig)
  {
    final Set<TimeStamp> timestamps;
    timestamps = new HashSet<TimeStamp> ();
    if (!XAdESUtil.containsContentTimestamp (sig))
    {
      return timestamps;
    }
    final List<XAdESTimeStamp> listTimeStamps;
    listTimeStamps = new ArrayList<XAdESTimeStamp> ();

    final UnsignedSignatureProperties unsignedProp;
    if ((unsignedProp = sig.getQualifyingProperties ().getUnsignedProperties ()
        .getUnsignedSignatureProperties ()) == null)
    {
      return timestamps;
    }

    if (unsignedProp.getSignatureTimeStamps () != null)
    {
      listTimeStamps.addAll (unsignedProp.getSignatureTimeStamps ());
    }

    XAdESCertificateValidationData certificateValidationData;
    TimeStampValidationData timeStampValidationData;
    for (final XAdESTimeStamp xadesTimestamp : listTimeStamps)
    {
      // Validation data is looked up per time stamp; when none is stored, the stamp keeps the
      // empty XAdESCertificateValidationData created on the next line.
      timeStampValidationData = unsignedProp
          .getTimestampValidationData (xadesTimestamp);
      certificateValidationData = new XAdESCertificateValidationData ();
      if (timeStampValidationData != null)
      {

        final CertificateValues certificateValues;
        final RevocationValues revocationValues;

        certificateValues = timeStampValidationData.getCertificateValues ();
        revocationValues = timeStampValidationData.getRevocationValues ();

        final Set<EncapsulatedX509Certificate> certificates;
        final Set<EncapsulatedCRLValue> crlValues;
        final Set<EncapsulatedOCSPValue> ocspValues;

        if (certificateValues != null)
        {
          // The HashSet copy keeps one of any entries equal by equals before conversion.
          certificates = new HashSet (certificateValues.getCertificates ());
        } else
        {
          certificates = new HashSet ();
        }

        if (revocationValues != null)
        {
          // A null CRL or OCSP list becomes an empty set, so the converters below never receive
          // null.
          crlValues = revocationValues.getCRLValues () != null
              ? new HashSet (revocationValues.getCRLValues ()) : new HashSet ();
          ocspValues = revocationValues.getOCSPValues () != null
              ? new HashSet (revocationValues.getOCSPValues ()) : new HashSet ();
        } else
        {
          crlValues = new HashSet ();
          ocspValues = new HashSet ();
        }

        final XAdESRevocationData rd;
        // CRLs and OCSP responses are bundled first and then paired with the converted
        // certificates; OCSP values that fail to parse are dropped inside toOCSPResponses.
        rd = new XAdESRevocationData (toCRLs (crlValues), toOCSPResponses (ocspValues));
        certificateValidationData = new XAdESCertificateValidationData (
            toCertificates (certificates), rd);
      }

      final Date time;
      final X509Certificate certificate;

      // The token is assumed present; a missing one throws NullPointerException and aborts the
      // whole method. A token without its TSA certificate gives no certificate and algorithm.
      time = xadesTimestamp.getTimeStampToken ().getTime ();
      certificate = (X509Certificate) xadesTimestamp.getTimeStampToken ()
          .getTSACertificate ();

      final String signatureMethod;
      signatureMethod = certificate != null ? certificate.getSigAlgName () : null;

      // A TimeStampTokenException marks the stamp invalid instead of aborting; any other exception
      // from validateSignature still propagates and ends the whole method.
      boolean valid;
      try
      {
        valid = xadesTimestamp.getTimeStampToken ().validateSignature (
            certificate);
      } catch (final TimeStampTokenException e)
      {
        valid = false;
      }
      // Unlike the data object time-stamp builders, these results carry the stamp's own validation
      // data.
      timestamps.add (new XAdESTStamp (certificate, certificateValidationData,
          time, valid, signatureMethod, xadesTimestamp));
    }
    return timestamps;

  }

  /**
   * Same procedure as getSignatureTimeStamps but over the archive time stamps. The gate still
   * accepts any of the three unsigned stamp lists, so a signature with only signature stamps
   * passes it and then yields an empty set.
   */
  public static Set<TimeStamp> getArchiveTimeStamps (final XAdESSignature sig)
  {
    final Set<TimeStamp> timestamps;
    timestamps = new HashSet<TimeStamp> ();
    if (!XAdESUtil.containsContentTimestamp (sig))
    {
      return timestamps;
    }
    final List<XAdESTimeStamp> listTimeStamps;
    listTimeStamps = new ArrayList<XAdESTimeStamp> ();

    final UnsignedSignatureProperties unsignedProp;
    if ((unsignedProp = sig.getQualifyingProperties ().getUnsignedProperties ()
        .getUnsignedSignatureProperties ()) == null)
    {
      return timestamps;
    }

    if (unsignedProp.getArchiveTimeStamps () != null)
    {
      listTimeStamps.addAll (unsignedProp.getArchiveTimeStamps ());
    }

    XAdESCertificateValidationData certificateValidationData;
    TimeStampValidationData timeStampValidationData;
    for (final XAdESTimeStamp xadesTimestamp : listTimeStamps)
    {
      timeStampValidationData = unsignedProp
          .getTimestampValidationData (xadesTimestamp);
      certificateValidationData = new XAdESCertificateValidationData ();
      if (timeStampValidationData != null)
      {

        final CertificateValues certificateValues;
        final RevocationValues revocationValues;

        certificateValues = timeStampValidationData.getCertificateValues ();
        revocationValues = timeStampValidationData.getRevocationValues ();

        final Set<EncapsulatedX509Certificate> certificates;
        final Set<EncapsulatedCRLValue> crlValues;
        final Set<EncapsulatedOCSPValue> ocspValues;

        // The sets start empty and are filled only from non-null sources, which gives the same
        // contents as the conditional form in getSignatureTimeStamps.
        certificates = new HashSet ();
        if (certificateValues != null)
        {
          certificates.addAll (certificateValues.getCertificates ());
        }

        crlValues = new HashSet ();
        ocspValues = new HashSet ();
        if (revocationValues != null)
        {
          if (revocationValues.getCRLValues () != null)
            crlValues.addAll (revocationValues.getCRLValues ());
          if (revocationValues.getOCSPValues () != null)
            ocspValues.addAll (revocationValues.getOCSPValues ());
        }

        final XAdESRevocationData rd;
        rd = new XAdESRevocationData (toCRLs (crlValues), toOCSPResponses (ocspValues));
        certificateValidationData = new XAdESCertificateValidationData (
            toCertificates (certificates), rd);
      }

      final Date time;
      final X509Certificate certificate;
      final String signatureMethod;
      boolean valid;

      // A missing token throws NullPointerException here as well and aborts the whole method.
      time = xadesTimestamp.getTimeStampToken ().getTime ();
      certificate = (X509Certificate) xadesTimestamp.getTimeStampToken ()
          .getTSACertificate ();
      signatureMethod = certificate != null ? certificate.getSigAlgName () : null;

      try
      {
        valid = xadesTimestamp.getTimeStampToken ().validateSignature (
            certificate);
      } catch (final TimeStampTokenException e)
      {
        valid = false;
      }
      timestamps.add (new XAdESTStamp (certificate, certificateValidationData,
          time, valid, signatureMethod, xadesTimestamp));
    }
    return timestamps;

  }

  /**
   * Same procedure over the references time stamps, with the same gate and the same empty-set
   * results for missing levels.
   */
  public static Set<TimeStamp> getRefTimeStamps (final XAdESSignature sig)
  {
    final Set<TimeStamp> timestamps;
    timestamps = new HashSet<TimeStamp> ();
    if (!XAdESUtil.containsContentTimestamp (sig))
    {
      return timestamps;
    }
    final List<XAdESTimeStamp> listTimeStamps;
    listTimeStamps = new ArrayList<XAdESTimeStamp> ();

    final UnsignedSignatureProperties unsignedProp;
    if ((unsignedProp = sig.getQualifyingProperties ().getUnsignedProperties ()
        .getUnsignedSignatureProperties ()) == null)
    {
      return timestamps;
    }

    if (unsignedProp.getRefsTimeStamps () != null)
    {
      listTimeStamps.addAll (unsignedProp.getRefsTimeStamps ());
    }

    XAdESCertificateValidationData certificateValidationData;
    TimeStampValidationData timeStampValidationData;
    for (final XAdESTimeStamp xadesTimestamp : listTimeStamps)
    {
      timeStampValidationData = unsignedProp
          .getTimestampValidationData (xadesTimestamp);
      certificateValidationData = new XAdESCertificateValidationData ();
      if (timeStampValidationData != null)
      {

        final CertificateValues certificateValues;
        final RevocationValues revocationValues;

        certificateValues = timeStampValidationData.getCertificateValues ();
        revocationValues = timeStampValidationData.getRevocationValues ();

        final Set<EncapsulatedX509Certificate> certificates;
        final Set<EncapsulatedCRLValue> crlValues;
        final Set<EncapsulatedOCSPValue> ocspValues;

        certificates = new HashSet ();
        if (certificateValues != null)
        {
          certificates.addAll (certificateValues.getCertificates ());
        }

        crlValues = new HashSet ();
        ocspValues = new HashSet ();
        if (revocationValues != null)
        {
          if (revocationValues.getCRLValues () != null)
            crlValues.addAll (revocationValues.getCRLValues ());
          if (revocationValues.getOCSPValues () != null)
            ocspValues.addAll (revocationValues.getOCSPValues ());
        }

        final XAdESRevocationData rd;
        rd = new XAdESRevocationData (toCRLs (crlValues), toOCSPResponses (ocspValues));
        certificateValidationData = new XAdESCertificateValidationData (
            toCertificates (certificates), rd);
      }

      final Date time;
      final X509Certificate certificate;
      final String signatureMethod;
      boolean valid;

      time = xadesTimestamp.getTimeStampToken ().getTime ();
      certificate = (X509Certificate) xadesTimestamp.getTimeStampToken ()
          .getTSACertificate ();
      signatureMethod = certificate != null ? certificate.getSigAlgName () : null;

      try
      {
        valid = xadesTimestamp.getTimeStampToken ().validateSignature (
            certificate);
      } catch (final TimeStampTokenException e)
      {
        valid = false;
      }
      timestamps.add (new XAdESTStamp (certificate, certificateValidationData,
          time, valid, signatureMethod, xadesTimestamp));
    }
    return timestamps;
  }

  /**
   * Builds TimeStamp results for the all-data-objects time stamps in the signed data object
   * properties. A missing QualifyingProperties or SignedProperties surfaces as the
   * NullPointerException caught below and yields an empty set.
   */
  public static Set<TimeStamp> getAllDataObjTimeStamps (
      final XAdESSignature sig)
  {
    final Set<TimeStamp> timestamps;
    timestamps = new HashSet<TimeStamp> ();

    final List<XAdESTimeStamp> listTimeStamps;
    listTimeStamps = new ArrayList<XAdESTimeStamp> ();

    final SignedDataObjectProperties dataObjectProp;
    try
    {
      // Catching NullPointerException covers a null at either link of the chain; a null sig also
      // ends here with an empty set.
      dataObjectProp = sig.getQualifyingProperties ().getSignedProperties ()
          .getSignedDataObjectProperties ();
    } catch (final NullPointerException ex)
    {
      return timestamps;
    }

    if (dataObjectProp != null)
    {
      if (dataObjectProp.getAllDataObjectsTimeStamps () != null)
      {
        listTimeStamps.addAll (dataObjectProp.getAllDataObjectsTimeStamps ());
      }

      for (final XAdESTimeStamp xadesTimestamp : listTimeStamps)
      {
        // no validation data is collected for data object time stamps
        final XAdESCertificateValidationData certificateValidationData = new XAdESCertificateValidationData ();

        final Date time;
        final X509Certificate certificate;

        // This call is outside the try above, so a NullPointerException from a missing token
        // propagates to the caller.
        time = xadesTimestamp.getTimeStampToken ().getTime ();
        certificate = (X509Certificate) xadesTimestamp.getTimeStampToken ()
            .getTSACertificate ();

        final String signatureMethod;
        signatureMethod = certificate != null ? certificate.getSigAlgName () : null;

        boolean valid;
        try
        {
          valid = xadesTimestamp.getTimeStampToken ().validateSignature (
              certificate);
        } catch (final TimeStampTokenException e)
        {
          valid = false;
        }
        timestamps.add (new XAdESTStamp (certificate,
            certificateValidationData, time, valid, signatureMethod,
            xadesTimestamp));
      }
    }
    return timestamps;
  }

  /**
   * Same as getAllDataObjTimeStamps but over the individual data objects time stamps; each result
   * likewise has empty validation data.
   */
  public static Set<TimeStamp> getIndivDataObjTimeStamps (
      final XAdESSignature sig)
  {
    final Set<TimeStamp> timestamps;
    timestamps = new HashSet<TimeStamp> ();

    final List<XAdESTimeStamp> listTimeStamps;
    listTimeStamps = new ArrayList<XAdESTimeStamp> ();

    final SignedDataObjectProperties dataObjectProp;
    try
    {
      dataObjectProp = sig.getQualifyingProperties ().getSignedProperties ()
          .getSignedDataObjectProperties ();
    } catch (final NullPointerException ex)
    {
      return timestamps;
    }

    if (dataObjectProp != null)
    {
      if (dataObjectProp.getIndividualDataObjectsTimeStamps () != null)
      {
        listTimeStamps
            .addAll (dataObjectProp.getIndividualDataObjectsTimeStamps ());
      }

      for (final XAdESTimeStamp xadesTimestamp : listTimeStamps)
      {
        // no validation data is collected for data object time stamps
        final XAdESCertificateValidationData certificateValidationData = new XAdESCertificateValidationData ();

        final Date time;
        final X509Certificate certificate;

        time = xadesTimestamp.getTimeStampToken ().getTime ();
        certificate = (X509Certificate) xadesTimestamp.getTimeStampToken ()
            .getTSACertificate ();

        final String signatureMethod;
        signatureMethod = certificate != null ? certificate.getSigAlgName () : null;

        boolean valid;
        try
        {
          valid = xadesTimestamp.getTimeStampToken ().validateSignature (
              certificate);
        } catch (final TimeStampTokenException e)
        {
          valid = false;
        }
        timestamps.add (new XAdESTStamp (certificate,
            certificateValidationData, time, valid, signatureMethod,
            xadesTimestamp));
      }
    }
    return timestamps;
  }

  /**
   * Unwraps each encapsulated certificate into a new hash set, so no order is kept and equal
   * certificates appear once.
   */
  private static Set<X509Certificate> toCertificates (final Set<EncapsulatedX509Certificate> values)
  {
    final Set<X509Certificate> result = new HashSet<X509Certificate> ();
    for (final EncapsulatedX509Certificate v : values)
      result.add (v.getX509Certificate ());
    return result;
  }

  /**
   * Unwraps each encapsulated CRL into a new hash set without any parsing step.
   */
  private static Set<X509CRL> toCRLs (final Set<EncapsulatedCRLValue> values)
  {
    final Set<X509CRL> result = new HashSet<X509CRL> ();
    for (final EncapsulatedCRLValue v : values)
      result.add (v.getCRL ());
    return result;
  }

  /**
   * Unparsable responses are skipped, as in extractSuppliedOCSPResponses.
   */
  private static Set<OCSPResponse> toOCSPResponses (final Set<EncapsulatedOCSPValue> values)
  {
    final Set<OCSPResponse> result = new HashSet<OCSPResponse> ();
    for (final EncapsulatedOCSPValue v : values)
      try
      {
        // Any exception from building the response, not only a parse error, drops that value.
        result.add (new OCSPResponse (v.getOCSPResponse ()));
      } catch (final Exception e)
      {
        // cannot parse this response
      }
    return result;
  }

  /**
   * Takes the KeyInfo of the context's signature; the context and its signature must be non-null.
   */
  public static X509Certificate loadCertFromKeyInfo (
      final XMLSignatureContext context)
  {
    return XAdESUtil.loadCertFromKeyInfo (context.getXAdESSignature ()
        .getKeyInfo ());
  }

  /**
   * Takes the KeyInfo straight from the signature, which must be non-null.
   */
  public static X509Certificate loadCertFromKeyInfo (final XAdESSignature sig)
  {
    return XAdESUtil.loadCertFromKeyInfo (sig.getKeyInfo ());
  }

  /**
   * Loads a certificate from a <code>KeyInfo</code> element when the
   * <code>X509Data</code> element is formatted as a <code>
   * X509Certificate</code> element.
   *
   * @param ki the key info to search, may be <code>null</code>
   * @return the X509Certificate, <code>null</code> if none found
   */
  public static X509Certificate loadCertFromKeyInfo (final KeyInfo ki)
  {
    if (ki != null)
    {
      final List list;
      Object tmp;
      Object tmp2;
      list = ki.getContent ();
      // returns a list of key info input
      final Iterator it;
      Iterator it2;
      it = list.iterator ();
      // Returns the first match, scanning KeyInfo entries in order and, within each X509Data, its
      // content in order; other entries such as subject names are skipped.
      while (it.hasNext ())
      {
        if ((tmp = it.next ()) instanceof X509Data)
        {
          it2 = ((List) ((X509Data) tmp).getContent ()).iterator ();
          while (it2.hasNext ())
          {
            // Only instances of the iaik X509Certificate class match; X509Data content of another
            // certificate class is passed over.
            if ((tmp2 = it2.next ()) instanceof X509Certificate)
            {
              return (X509Certificate) tmp2;
            }
          }
        }
      }
    }
    return null;
  }

}
