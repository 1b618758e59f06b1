package iaik.ades.cades;

import iaik.ades.TimeStamp;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSAttribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.AtsHashIndex;
import iaik.pdf.asn1objects.AtsHashIndexv3;
import iaik.pdf.asn1objects.ContentTimeStamp;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.CadesLTAParameters;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.MessageImprint;
import iaik.tsp.TSTInfo;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CAdESUtil  {

    /**
     * Reads the value of the ats-hash-index (or ats-hash-index-v3) attribute of the time stamp token encoded in the given InputStream.
     * Returns null if the attribute is missing or the token cannot be parsed.
     */
    private static byte[] readAtsHashIndexBytes(InputStream in) {
        byte[] hi = null;
        DerInputStream derIn = new DerInputStream(in);
        try {
          DerInputStream derSeq = derIn.readSequence();
          derSeq.readObjectID(); // read ID
          DerInputStream derValue = derSeq.readSet();
          SignedDataStream sd = new SignedDataStream(derValue);
          // The signer infos are only populated after the content stream has been read to its end,
          // so this drain must come before getSignerInfos.
          Util.readStream(new DerInputStream(sd.getInputStream()));
          // sig + certs + crls
          SignerInfo[] sis = sd.getSignerInfos();
          // Only the first signer of the time stamp token is consulted; a token with no signers
          // ends in an exception that is not caught here.
          SignerInfo si = sis[0];
          CMSAttribute a = (CMSAttribute) si.getUnsignedAttribute(AtsHashIndex.oid);
          if (a == null) {
            // ats-hash-index-v3 (ETSI EN 319 122-1), which CadesLTAParameters writes by default
            a = (CMSAttribute) si.getUnsignedAttribute(AtsHashIndexv3.oid);
          }
          if (a == null) {
            return null;
          }
          byte[] encoded = a.getEncoded();
          // The attribute is re-encoded and parsed again to strip the attribute type and the SET
          // wrapper, leaving just the encoded value bytes.
          derIn = new DerInputStream(new ByteArrayInputStream(encoded));
          derSeq = derIn.readSequence();
          derSeq.readObjectID(); // read ID
          derValue = derSeq.readSet();
          hi = Util.readStream(derValue);
        } catch (IOException e) {
          hi = null;
        } catch (CMSParsingException e) {
          hi = null;
        } finally {
          try {
            derIn.close();
          } catch (IOException e) {
            // ignore
          }
        }
        return hi;
    }

    /**
     * Returns a set containing all archive time stamps.
     *
     * @param signedData the signed data object
     * @param signerInfo the signer info containing the archive time stamps in its unsigned attributes.
     * @return a set containing archive time stamps.
     */
    public static Set<TimeStamp> getArchiveTimeStamps(SignedDataStream signedData, SignerInfo signerInfo)
    throws CodingException, CmsCadesException {
        Set timeStamps = new HashSet<TimeStamp>();

        Attribute[] unsignedAttrs = signerInfo.getUnsignedAttributes(ArchiveTimeStampv3.oid);

        List<ArchiveTimeStampv3> archiveTimeStamps = new ArrayList<ArchiveTimeStampv3>();
        for (int i = 0; unsignedAttrs != null && i < unsignedAttrs.length; i++) {
            CMSAttribute a = (CMSAttribute) unsignedAttrs[i];
            byte[] encoded = a.getEncoded();

            // only one value per attribute
            ArchiveTimeStampv3 ats = (ArchiveTimeStampv3) a.getAttributeValue();
            try {
                TimeStampToken tst = new TimeStampToken(ats.toASN1Object());
                TSTInfo tstInfo = tst.getTSTInfo();
                MessageImprint tb = tstInfo.getMessageImprint();
                AlgorithmID algorithmID = tb.getHashAlgorithm();

                byte[] hi;
                // Archive time stamps without a readable ats-hash-index are dropped entirely
                // rather than reported as invalid.
                if ((hi = readAtsHashIndexBytes(new ByteArrayInputStream(encoded))) != null) {

                    // The imprint is recomputed with the token's own hash algorithm, so each time
                    // stamp is checked against data hashed the same way it was created.
                    byte[] input = CadesLTAParameters.calculateArchiveTimestampImprint(signedData, signerInfo, algorithmID, hi);

                    // Rebuilt with the recomputed imprint so that verifyTimeStampToken compares
                    // the token against the actual signed data.
                    ats = new ArchiveTimeStampv3(ats.toASN1Object(), input);
                    archiveTimeStamps.add(ats);
                }
            } catch (CMSParsingException e) {
                /* should not happen.
                 * It would mean, that we have a non-decodable timestamp.
                 * If so, just ignore it.
                 */
            } catch (NoSuchAlgorithmException ignore) {
                /* if the hash-algorithm is not supported,
                 * simply ignore the timestamp.
                 */
            }
        }

        // verify the collected time stamps.
        for (ArchiveTimeStampv3 archiveTimeStampv3 : archiveTimeStamps) {
            boolean isValid = true;
            try {
              archiveTimeStampv3.verifyTimeStampToken(null);
            } catch (TspVerificationException e) {
              isValid = false;
            } catch (CmsCadesException e) {
                isValid = false;
            }
            TimeStampToken tst = archiveTimeStampv3.getTimeStampToken();
            X509Certificate tsaCertificate = (X509Certificate) tst.getSigningCertificate();
            String hashAlgorithm = tst.getHashAlgorithm().getName();
            Date time = tst.getTSTInfo().getGenTime();
            // Time stamps are stored in a HashSet, so equal entries collapse into one and the
            // order of the attributes is not kept.
            TimeStamp timestamp = new CAdESTStamp(tsaCertificate, new CAdESCertificateValidationData(tst.getSignedData()), time, isValid, hashAlgorithm, archiveTimeStampv3);
            timeStamps.add(timestamp);
        }

        return timeStamps;
    }

    /**
     * Returns a set containing all signature time stamps.
     *
     * @param signerInfo the signer info containing the signature time stamps in its unsigned attributes.
     * @return a set containing signature time stamps.
     */
    public static Set<TimeStamp> getSignatureTimeStamps(SignerInfo signerInfo)
    throws CmsCadesException, CodingException {
        Set timeStamps = new HashSet<TimeStamp>();

        Attribute[] unsignedAttrs = signerInfo.getUnsignedAttributes(SignatureTimeStamp.oid);

        List<SignatureTimeStamp> signatureTimeStamps = new ArrayList<SignatureTimeStamp>();
        for (int i = 0; unsignedAttrs != null && i < unsignedAttrs.length; i++) {
            Attribute a = unsignedAttrs[i];
            // Unlike archive time stamps, every value of every signature-time-stamp attribute is
            // collected.
            List<AttributeValue> values = Arrays.asList(a.getAttributeValues());
            for (AttributeValue value : values) {
                // The token is bound to this signer's signature value, which is the data the
                // signature time stamp must cover.
                SignatureTimeStamp sts = new SignatureTimeStamp((SignatureTimeStampToken)value, signerInfo.getSignatureValue());
                signatureTimeStamps.add(sts);
            }
        }

        // verify the collected time stamps.
        for (SignatureTimeStamp timeStamp : signatureTimeStamps ) {
            boolean isValid = true;
            try {
              timeStamp.verifyTimeStampToken(null);
            } catch (TspVerificationException e) {
                isValid = false;
            } catch (CmsCadesException e) {
              isValid = false;
            }
            TimeStampToken tst = timeStamp.getTimeStampToken();
            X509Certificate tsaCertificate = (X509Certificate) tst.getSigningCertificate();
            String hashAlgorithm = tst.getHashAlgorithm().getName();
            Date time = tst.getTSTInfo().getGenTime();
            TimeStamp timestamp = new CAdESTStamp(tsaCertificate, new CAdESCertificateValidationData(tst.getSignedData()), time, isValid, hashAlgorithm, timeStamp);
            timeStamps.add(timestamp);
        }

        return timeStamps;
    }

    /**
     * Returns a set containing all content time stamps.
     *
     * @param signerInfo the signer info containing the content time stamps in its signed attributes.
     * @return a set containing content time stamps.
     */
    public static Set<TimeStamp> getContentTimeStamps(SignerInfo signerInfo)
    throws CmsCadesException, CodingException {
        Set timeStamps = new HashSet<TimeStamp>();

        Attribute[] unsignedAttrs = signerInfo.getSignedAttributes(ContentTimeStamp.oid);

        List<ContentTimeStamp> signatureTimeStamps = new ArrayList<ContentTimeStamp>();
        for (int i = 0; unsignedAttrs != null && i < unsignedAttrs.length; i++) {
            Attribute a = unsignedAttrs[i];
            List<AttributeValue> values = Arrays.asList(a.getAttributeValues());
            for (AttributeValue value : values) {
                try {
                    // Content time stamps are checked against the signer's content digest and
                    // digest algorithm, not the signature value.
                    ContentTimeStamp sts = new ContentTimeStamp(value.toASN1Object(), signerInfo.getDigest(), signerInfo.getDigestAlgorithm());
                    signatureTimeStamps.add(sts);
                } catch (CMSException e) {
                  // A content time stamp that cannot be decoded aborts the whole call, unlike
                  // archive time stamps, which are skipped.
                  throw new CmsCadesException(e);
                }
            }
        }

        // verify the collected time stamps.
        for (ContentTimeStamp timeStamp : signatureTimeStamps ) {
            boolean isValid = true;
            try {
              timeStamp.verifyTimeStampToken(null);
            } catch (TspVerificationException e) {
                isValid = false;
            } catch (CmsCadesException e) {
              isValid = false;
            }
            TimeStampToken tst = timeStamp.getTimeStampToken();
            X509Certificate tsaCertificate = (X509Certificate) tst.getSigningCertificate();
            String hashAlgorithm = tst.getHashAlgorithm().getName();
            Date time = tst.getTSTInfo().getGenTime();
            TimeStamp timestamp = new CAdESTStamp(tsaCertificate, new CAdESCertificateValidationData(tst.getSignedData()), time, isValid, hashAlgorithm, timeStamp);
            timeStamps.add(timestamp);
        }

        return timeStamps;
    }
}
