/*
 * Builds CMS attribute lists from DER input, either fully decoded into attribute objects or with
 * the raw bytes of each attribute, its type OID and each value kept beside the parsed form.
 * Parsing always produces untyped UnknownAttributeValue entries first. resolveAttributeValue later
 * swaps such a value for a typed implementation, which createAttributeValue finds through
 * Attribute's registry. If the registry has no entry, a static OID-to-class-name table supplies
 * the class, which is loaded and registered on first use. The parsed attributes go into the
 * inherited attributes_ vector.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.UnknownAttributeValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

class CMSAttributes extends Attributes {

    /**
     * Fallback table from attribute type OID to a fully qualified class name, consulted only when
     * Attribute.create fails for a type; each entry is loaded and registered at most once per
     * successful lookup.
     */
    private static HashMap contentTypeClassNames = new HashMap(20);
    
    static {
      contentTypeClassNames.put(ObjectID.contentType, "iaik.cms.attributes.CMSContentType");
      contentTypeClassNames.put(ObjectID.messageDigest, "iaik.cms.attributes.CMSMessageDigest");
      contentTypeClassNames.put(ObjectID.signingTime, "iaik.cms.attributes.SigningTime");
      contentTypeClassNames.put(ObjectID.countersignature, "iaik.cms.attributes.CounterSignature");
      
      contentTypeClassNames.put(ObjectID.smimeCapabilities, "iaik.smime.attributes.SMIMECapabilities");
      contentTypeClassNames.put(ObjectID.encrypKeyPref, "iaik.smime.attributes.SMIMEEncryptionKeyPreference");
      contentTypeClassNames.put(ObjectID.timeStampToken, "iaik.smime.attributes.SignatureTimeStampToken");
      // This OID is built from its dotted string and a display name here, so lookups match it by
      // ObjectID equality.
      contentTypeClassNames.put(new ObjectID("1.3.6.1.4.1.311.16.4", "MSOE Encryption CertID"),
        "iaik.smime.attributes.MSOEEncryptionKeyPreference");
      
      contentTypeClassNames.put(ObjectID.contentHint, "iaik.smime.ess.ContentHints");
      contentTypeClassNames.put(ObjectID.contentIdentifier, "iaik.smime.ess.ContentIdentifier");
      contentTypeClassNames.put(ObjectID.contentReference, "iaik.smime.ess.ContentReference");
      contentTypeClassNames.put(ObjectID.equivalentLabels, "iaik.smime.ess.EquivalentLabels");
      contentTypeClassNames.put(ObjectID.securityLabel, "iaik.smime.ess.ESSSecurityLabel");
      contentTypeClassNames.put(ObjectID.mlExpandHistory, "iaik.smime.ess.MLExpansionHistory");
      contentTypeClassNames.put(ObjectID.msgSigDigest, "iaik.smime.ess.MsgSigDigest");
      contentTypeClassNames.put(ObjectID.receiptRequest, "iaik.smime.ess.ReceiptRequest");
      contentTypeClassNames.put(ObjectID.signingCertificate, "iaik.smime.ess.SigningCertificate");
      contentTypeClassNames.put(new ObjectID("1.2.840.113549.1.9.16.2.47",
        "signingCertificateV2"),
        "iaik.smime.ess.SigningCertificateV2");

    }

    /**
     * Asks Attribute for an instance of the registered implementation; on any failure it looks the
     * type up in the fallback table, loads and registers the class, then retries. An unknown OID
     * or a class that cannot be loaded ends in InstantiationException.
     */
    static AttributeValue createAttributeValue(ObjectID type)
        throws InstantiationException {
      
      Object attrValue = null;
      try {
        // look if there is a registered implemetation already
        attrValue = Attribute.create(type);
      } catch (Exception ex) {
        // Reached for every type Attribute cannot yet create, including types absent from the
        // table, which end here with an exception.
        String className = (String)contentTypeClassNames.get(type);
        if (className == null) {
          // no implementation class known for this type
          throw new InstantiationException("No Attribute implementation for " + type.getName());
        }
        try {
          Class objClass = Class.forName(className);
          if (objClass == null) {
            throw new InstantiationException("No Attribute implementation for " + type.getName());
          }

          // register implementation
          Attribute.register(type, objClass);

          // try creation again
          attrValue = Attribute.create(type);
        } catch (ClassNotFoundException ex2) {
          throw new InstantiationException(ex2.toString());
        }
      }
        
      return (AttributeValue)attrValue;
    }
    
    /**
     * Empty list, filled later through readFrom or the inherited add methods.
     */
    CMSAttributes() {
    }

    /**
     * Expects a SET-like structure whose components are each a SEQUENCE of type OID and value SET;
     * a null argument throws NullPointerException inside parseAttributes.
     */
    CMSAttributes(ASN1Object asn1) throws CodingException {
      Attribute[] attributes = parseAttributes(asn1);
      for (int i=0; i<attributes.length; i++) {
        attributes_.addElement(attributes[i]);
      }
    }
    
    CMSAttributes(InputStream encoded) throws CodingException, IOException {
      readFrom(encoded, false);
    }
    
    CMSAttributes(InputStream encoded, boolean keepEncoding) throws CodingException, IOException {
      readFrom(encoded, keepEncoding);
    }
    
    CMSAttributes(Attribute[] attributes) {
        super(attributes);
    }
    
    CMSAttributes(byte[] encoded) throws CodingException {
      super(encoded);
    }
    
    /**
     * Appends to the attributes already held rather than replacing them, so calling it twice keeps
     * both batches.
     */
    void readFrom(InputStream encoded, boolean keepEncoding) throws CodingException, IOException {
      Attribute[] attributes = readAttributes(encoded, keepEncoding);
      for (int i=0; i<attributes.length; i++) {
        attributes_.addElement(attributes[i]);
      }
    }
    
    public int size() {
      return attributes_.size();
    }
    
    /**
     * Remove all attributes from this list and their associated encoded
     * bytes.
     */
    public void clearAll()
    {
      super.clearAll();
      
      clearEncoded();
    }
    
    /**
     * Drops the cached encodings of CMSAttribute entries so they are re-encoded from their values;
     * entries of other Attribute types are left alone.
     */
    void clearEncoded() {
      Enumeration en = attributes_.elements();
      while (en.hasMoreElements()) {
        Attribute attr = (Attribute)en.nextElement();
        if (attr instanceof CMSAttribute) {
          ((CMSAttribute)attr).clearEncoded(true);
        }
      }
    }

    /**
     * Wraps one raw ASN.1 value without interpreting it, so parsing never depends on a typed
     * implementation being present.
     */
    static AttributeValue createUnknownValue(ObjectID attrOid, ASN1Object value)
      throws CodingException
    {
      AttributeValue unknownValue = new UnknownAttributeValue(attrOid);
      unknownValue.decode(value);
      return unknownValue;
    }
    
    /**
     * Returns a typed value decoded from the unknown value's ASN.1 form, or the unknown value
     * itself when no implementation exists. A CodingException from decoding the typed value still
     * propagates.
     */
    static AttributeValue resolveAttributeValue(UnknownAttributeValue attrValue)
      throws CodingException
    {
      ObjectID attrOid = attrValue.getAttributeType();

      AttributeValue res = attrValue;
      try {
        res = createAttributeValue(attrOid);
        res.decode(attrValue.toASN1Object());
      } catch (InstantiationException ex) {}
      
      return res;
    }
    
    /**
     * With keepEncoded the attribute is read field by field while a RecordingInputStream captures
     * the bytes, so the type OID, each value and the whole attribute keep their exact original
     * encoding. Without it the attribute is decoded in one step and parsed.
     */
    static Attribute readAttribute(RecordingInputStream encoded,
                                   InputStream preferEncoded, boolean keepEncoded)
      throws IOException, CodingException
    {
      if (keepEncoded) {
        int attributeStart;
        DerInputStream derIn;
        // With no recording stream from the caller, a new one wraps this attribute's input and
        // records from its first byte, position 0.
        if (encoded == null) {
          attributeStart = 0;
          encoded = new RecordingInputStream(preferEncoded);
          derIn = new DerInputStream(encoded);
        } else {
          derIn = new DerInputStream(preferEncoded);
          // the tag byte has already been read by nextTag()
          attributeStart = encoded.getSize() - 1;
        }
        DerInputStream attribute = derIn.readSequence();
        
        // Offset just before the OID, so getDataFrom returns exactly the OID's encoded bytes.
        int startPos = encoded.getSize();
        ObjectID type = attribute.readObjectID();
        // use this object id for context sensitive handling of the encoded
        // attribute values (avoid re-creation and re-encoding of the ASN.1 structure)
        CMSObjectID contextOid = new CMSObjectID(type, encoded.getDataFrom(startPos));
        DerInputStream values = attribute.readSet();
        CMSAttribute attrSet = new CMSAttribute(contextOid, null);
        // Reset before each value so each getDataFrom call below yields only that value's bytes,
        // moved forward again after every value.
        startPos = encoded.getSize();
        while (values.nextTag() != -1) {
          ASN1Object value = DerCoder.decode(values);
          AttributeValue attrValue = createUnknownValue(contextOid, value);
          byte [] encodedValue = encoded.getDataFrom(startPos);
          // keep the current value as intact as possible
          EncodedAttributeValue encodedAttrValue = new EncodedAttributeValue(attrValue);
          encodedAttrValue.setAttributeType(contextOid);
          encodedAttrValue.setEncoded(encodedValue);
          attrSet.addAttributeValue(encodedAttrValue);
          startPos = encoded.getSize();
        }
        // keep the encoded bytes for this attribute
        attrSet.setEncoded(encoded.getDataFrom(attributeStart));
        return attrSet;
      }
      
      return parseAttribute((ASN1Object)DerCoder.decode(preferEncoded));
    }

    /**
     * Reads one SET of attributes. Only a RecordingInputStream input lets attributes share its
     * recording; otherwise null is passed and readAttribute records each attribute on its own.
     */
    static Attribute[] readAttributes(InputStream input, boolean keepEncoded)
        throws IOException, CodingException {

      RecordingInputStream recordingStream = null;
      DerInputStream derInput = null;
      if (input instanceof RecordingInputStream) {
        recordingStream = (RecordingInputStream)input;
        derInput = recordingStream.getDerInputStream();
      } else {
        if (input instanceof DerInputStream) {
          derInput = (DerInputStream)input;
        } else {
          derInput = new DerInputStream(input);
        }
      }
      DerInputStream attributeList = derInput.readSet();
      Vector attrs = new Vector();
      // nextTag returns -1 once the SET's contents are exhausted, which ends the loop; an empty
      // SET gives a zero-length array.
      while (attributeList.nextTag() > -1) {
        Attribute attr = readAttribute(recordingStream,
                                       attributeList,
                                       keepEncoded);
        attrs.add(attr);
      }
      
      Attribute[] attrSet = new Attribute[attrs.size()];
      attrs.copyInto(attrSet);
      return attrSet;
    }

    /**
     * Component 0 must be the type OID and component 1 the value SET; other shapes fail with a
     * ClassCastException.
     */
    static CMSAttribute parseAttribute(ASN1Object element)
      throws CodingException
    {
      ObjectID attrType = (ObjectID) element.getComponentAt(0);

      SET attributeValues = (SET)element.getComponentAt(1);
      AttributeValue[] attrValues = new AttributeValue[attributeValues.countComponents()];
      for (int j = 0; j < attributeValues.countComponents(); j++) {
        attrValues[j] = createUnknownValue(attrType,
                                           attributeValues.getComponentAt(j));
      }
      CMSAttribute res = null;
      // An empty value SET still yields an attribute carrying only its type, with no values.
      if (attrValues.length == 0) {
        res = new CMSAttribute(attrType, null);
      } else {
        res = new CMSAttribute(attrValues[0]);
        for (int j=1; j<attrValues.length; j++) {
          res.addAttributeValue(attrValues[j]);
        }
      }
      return res;
    }
    
    static Attribute[] parseAttributes(ASN1Object parser)
        throws CodingException {

      // Rejected explicitly because countComponents below would otherwise fail with no message.
      if (parser == null) {
        throw new NullPointerException("Cannot parse null attributes!");
      }
      int count = parser.countComponents();
      
      Attribute[] result = new Attribute[count];
      for (int i = 0; i < count; i++) {
        ASN1Object element = (ASN1Object)parser.getComponentAt(i);
        result[i] = parseAttribute(element);
      }

      return result;
    }
    
}
