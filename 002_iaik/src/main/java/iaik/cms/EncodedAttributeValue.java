/*
 * Wraps an attribute value so that its encoding can be served from stored bytes instead of being
 * encoded again. getEncoded first tries a slice of the enclosing attribute's encoding, then falls
 * back to DER-encoding the wrapped value, and caches the result in encoded. toASN1Object decodes
 * those cached bytes when they are present.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;

public class EncodedAttributeValue extends AttributeValue {
    private CMSAttribute attribute;

    /**
     * Start and end positions inside the attribute's encoding. For example, 10 and 25 copy 15
     * bytes.
     */
    private int[] offsets;

    private AttributeValue wrappedValue;

    private byte[] encoded;

    private ObjectID attributeType;

    EncodedAttributeValue(AttributeValue wrappedValue) {
        this.wrappedValue = wrappedValue;
    }

    void setAttributeType(ObjectID attributeType) {
        this.attributeType = attributeType;
    }

    public ObjectID getAttributeType() {
        // A type set through setAttributeType takes precedence over the wrapped value's own type.
        return (attributeType == null) ? wrappedValue.getAttributeType() : attributeType;
    }

    public void decode(ASN1Object object) throws CodingException {
        wrappedValue.decode(object);
    }

    public ASN1Object toASN1Object() throws CodingException {
        ASN1Object res = null;
        if (encoded != null) {
            res = Utils.decodeForProvider(encoded, null);
        }
        // Also reached when decodeForProvider yields null for the stored bytes.
        if (res == null) {
            res = wrappedValue.toASN1Object();
        }
        return res;
    }

    public AttributeValue getValue() throws CodingException {
        // The resolved value replaces the wrapped one, so resolution happens only once.
        if (wrappedValue instanceof UnknownAttributeValue) {
            wrappedValue = CMSAttributes.resolveAttributeValue((UnknownAttributeValue) wrappedValue);
        }
        return wrappedValue;
    }

    public byte[] getEncoded() throws CodingException {
        if (encoded == null) {
            if (attribute != null && offsets != null) {
                byte[] wrapped = attribute.encodeIfNeeded(false);
                if (wrapped != null) {
                    int length = offsets[1] - offsets[0];
                    encoded = new byte[length];
                    System.arraycopy(wrapped, offsets[0], encoded, 0, length);
                }
            }
            // Used when attribute or offsets is null, or when encodeIfNeeded returns null.
            if (encoded == null) {
                encoded = DerCoder.encode(wrappedValue.toASN1Object());
            }
        }
        return encoded;
    }

    void setEncoded(byte[] encoded) {
        this.encoded = encoded;
    }

    public String toString() {
        return wrappedValue.toString();
    }

}
