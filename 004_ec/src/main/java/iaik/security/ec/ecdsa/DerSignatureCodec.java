package iaik.security.ec.ecdsa;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.security.ec.errorhandling.DecodingException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SignatureException;

/**
 * {@link SignatureCodec} for DER-encoded signatures. This is the
 * standard signature encoding for ECDSA signatures.
 */
final class DerSignatureCodec implements SignatureCodec {

    private static DerSignatureCodec instance;

    private DerSignatureCodec() {}

    /**
     * Lazy and unsynchronised, so concurrent first calls may create two instances. The codec holds
     * no state, so either works.
     */
    public static DerSignatureCodec getInstance() {
        if (instance == null) {
            instance = new DerSignatureCodec();
        }
        return instance;
    }

    /**
     * {@inheritDoc}
     * @param r {@inheritDoc}
     * @param s {@inheritDoc}
     * @param order {@inheritDoc}
     * @return the DER encoding of the signature consisting of two INTEGERs
     */
    @Override
    public final byte[] encodeSignature(BigInteger r, BigInteger s, BigInteger order) {
        final SEQUENCE signature = new SEQUENCE();
        signature.addComponent(new INTEGER(r));
        signature.addComponent(new INTEGER(s));
        return DerCoder.encode(signature);
    }

    /**
     * {@inheritDoc}
     * @param signatureValue the DER-encoded signature
     * @return the signature
     * @throws DecodingException if the signature cannot be decoded
     */
    @Override
    public final BigInteger[] decodeSignature(byte[] signatureValue) throws DecodingException {
        try {
            // decode signature
            final ByteArrayInputStream input = new ByteArrayInputStream(signatureValue);
            // Decodes one object from the stream and leaves any trailing bytes unread, which the
            // available() check below catches.
            final ASN1Object signature = DerCoder.decode(input, true);

            // expecting a sequence
            if (signature.isA(ASN.SEQUENCE) == false) {
                throw new SignatureException("Invalid signature value encoding!" +
                        " Must be ASN.1 SEQUENCE!");
            }
            // expecting two elements
            final int componentCount = signature.countComponents();
            if (componentCount != 2) {
                throw new SignatureException("Invalid number (" + componentCount +
                        ") of ASN.1 Signature! Must be 2!");
            }
            // may not contain garbage
            if (input.available() > 0) {
                throw new SignatureException("Signature value encoding contains"
                        + " more octets than specified in length field!");
            }
            // both elements should be integers
            final ASN1Object r = signature.getComponentAt(0);
            if (r.isA(ASN.INTEGER) == false) {
                throw new SignatureException("Invalid signature value encoding! r component must be ASN.1 INTEGER!");
            }
            final ASN1Object s = signature.getComponentAt(1);
            if (s.isA(ASN.INTEGER) == false) {
                throw new SignatureException("Invalid signature value encoding! s component must be ASN.1 INTEGER!");
            }

            final BigInteger rValue = (BigInteger) r.getValue();
            final BigInteger sValue = (BigInteger) s.getValue();
            return new BigInteger[]{rValue, sValue};
        } catch (Exception e) {
            throw new DecodingException("Error decoding ASN1 encoded signature");
        }
    }
}
