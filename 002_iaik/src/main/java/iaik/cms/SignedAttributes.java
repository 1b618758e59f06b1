package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the signed attributes of a CMS SignerInfo element. They are
 * encoded as a SET OF Attribute implicitly tagged with [0].
 */
public class SignedAttributes extends CMSAttributes
{

  /**
   * Holds the recorded [0]-tagged encoding. Its first byte must be the tag byte, because
   * encodeAttributes overwrites exactly that byte.
   */
  private byte[] encodedAttributes;

  /**
   * Create an empty set of signed attributes.
   */
  SignedAttributes()
  {
  }

  /**
   * Create an instance with the given SignedAttributes.
   * @param attributes The signed attributes set of attributes. 
   * 
   * @exception CodingException If the ASN.1 structure is invalid.
   */
  SignedAttributes(ASN1Object attributes) throws CodingException
  {
    super(attributes);
  }

  
  SignedAttributes(InputStream in, boolean record) throws CodingException, IOException
  {
    readFrom(in, record);
  }

  
  /**
   * Read the signed attributes from the given input stream.
   * 
   * @param in The input stream to read the signed attributes from.
   * @param record Whether to store the encoded form of the attributes.
   * 
   * @exception CodingException If an error occured while reading the signed attributes
   * from the given input stream.
   * @exception IOException If an error occured.
   */
  void readFrom(InputStream in, boolean record) throws CodingException, IOException
  {
    DerInputStream derIn;
    RecordingInputStream recordIn = null;
    int start = 0;
    if (record) {
      if (in instanceof RecordingInputStream) {
        // we re-use the given one
        recordIn = (RecordingInputStream) in;
        derIn = recordIn.getDerInputStream();
        // Starts one byte back so the recording includes the tag byte already read from the shared
        // stream. The recorded data must begin with the tag.
        start = recordIn.getSize() - 1;
      } else {
        recordIn = new RecordingInputStream(in, 2048);
        derIn = new DerInputStream(recordIn);
      }
    } else {
      if (in instanceof DerInputStream) {
        derIn = (DerInputStream) in;
      } else {
        derIn = new DerInputStream(in);
      }
    }

    // read 'SignedAttributes'
    int tag = derIn.readContextSpecific(17);
    
    // Only the [0] alternative is valid here. The content is read as an implicit SET, universal
    // tag 17.
    if (tag != 0) {
      throw new CodingException("Invalid tag (" + tag + ") in signed attributes encoding! Expected 0!");
    }
    
    // Passes false because recording is done here, around the whole tagged element.
    super.readFrom(derIn, false);

    if (recordIn != null) {
      this.encodedAttributes = recordIn.getDataFrom(start);
    }
  }


  /**
   * Adds the given signed attribute to the attribute list.
   * @param newAttribute The attribute to add.
   * 
   * @see iaik.cms.CMSAttributes#setAttributes
   */
  public void addAttribute(Attribute newAttribute)
  {
    if (newAttribute != null) {
      // The recorded encoding is cleared before every change, so stale bytes are never used for
      // signing or output. Null input leaves it intact.
      clearEncoded();
      super.addAttribute(newAttribute);
    }
  }


  /**
   * Adds the given signed attribute to the attribute list. If 
   * there are already attributes of the same type, a new would 
   * be added if <em>addNew</em> is <code>true</code>, otherwise 
   * the first found present attribute with the same type as 
   * <code>newAttribute</code> will be replaced with 
   * <code>newAttribute</code>.
   * 
   * @param newAttribute The attribute to add.
   */
  public void addAttribute(Attribute newAttribute, boolean addNew)
  {
    if (newAttribute != null) {
      clearEncoded();
      super.addAttribute(newAttribute, addNew);
    }
  }


  /**
   * Adds a set of signed attributes to the attribute list.
   * 
   * @param newAttributes The attributes to add.
   */
  public void addAttributes(Attribute[] newAttributes)
  {
    if (newAttributes != null && newAttributes.length > 0) {
      clearEncoded();
      super.addAttributes(newAttributes);
    }
  }


  /**
   * Inserts the given attribute in the attributes at the given position.
   * If the given attribute is <code>null</code>, nothing happens.
   * 
   * @param attribute The attribute to insert at the given position.
   * @param index The position where the attribute to be put.
   */
  public void insertAttributeAt(Attribute attribute, int index)
  {
    if (attribute != null) {
      clearEncoded();
      super.insertAttributeAt(attribute, index);
    }
  }


  /**
   * Removes the passed signed attribute.
   * 
   * @param attribute The stored attribute to be removed.
   * 
   * @return Whether or not an attribute was removed.
   */
  public boolean removeAttribute(Attribute attribute)
  {
    // The encoding is cleared only if something was actually removed. Otherwise the recorded bytes
    // stay valid.
    boolean rtrn = super.removeAttribute(attribute);
    if (rtrn) {
      clearEncoded();
    }

    return rtrn;
  }


  /**
   * Removes an attribute with an OID that matches the passed one.
   * 
   * @param id The OID which identifies the attribute to be removed.
   * 
   * @return The removed attribute or <code>null</code> if no attribute was
   *         found for this OID.
   */
  public Attribute removeAttribute(ObjectID id)
  {
    Attribute rtrn = super.removeAttribute(id);
    if (rtrn != null) {
      clearEncoded();
    }

    return rtrn;
  }


  /**
   * Removes all attributes equal to the given one.
   * 
   * @param attribute The attribute to remove from the set of signed
   *  attributes.
   * 
   * @return Whether or not attributes were removed.
   */
  public boolean removeAttributes(Attribute attribute)
  {
    boolean rtrn = super.removeAttributes(attribute);
    if (rtrn) {
      clearEncoded();
    }

    return rtrn;
  }


  /**
   * Removes all attributes with an OID that matches the passed one.
   * 
   * @param id The OID which identifies the attributes to be removed.
   * 
   * @return The array of removed attributes. If there were no attributes found
   *         for this OID, a zero length array is returned.
   */
  public Attribute[] removeAttributes(ObjectID id)
  {
    Attribute[] rtrn = super.removeAttributes(id);
    if (rtrn.length > 0) {
      clearEncoded();
    }

    return rtrn;
  }


  /**
   * Gets the number of attributes contained in this list.
   * 
   * @return The number of attributes.
   */
  public int size()
  {
    return super.size();
  }


  /**
   * Get the signed attributes in a ready-to-use ASN1 representation.
   * This ASN1 representation will only be re-created on changes.
   * @param sort if <code>true</code> the attributes are sorted 
   * according to DER, otherwise they are returned in their 
   * original order.
   * @return The SignedAttributes ASN1 object, implicitly tagged with 0.
   * @exception CodingException
   *              If this object could not be transformed to an ASN1 object.
   */
  ASN1Object buildAsn1Object(boolean sort) throws CodingException
  {

    ASN1Object signedAttributes = null;
    // A recorded encoding takes precedence and the sort flag is ignored, so parsed attributes are
    // output byte for byte as read.
    if (this.encodedAttributes != null) {
      signedAttributes = Utils.decodeForProvider(this.encodedAttributes, null);
    }

    if (signedAttributes == null) {
      SET signedAttributeSet = toAsn1SET(sort);
      // The SET is wrapped in an implicit [0] tag, as in SignerInfo.signedAttrs.
      signedAttributes = new CON_SPEC(0, signedAttributeSet, true);
    }

    return signedAttributes;
  }


  /**
   * Get the DER encoded form of the signed attributes.
   * This encoding will only be re-created on changes.
   * @return The DER encoded sorted attributes.
   */
  public byte[] getEncoded() throws CodingException
  {
    // Tagged and DER-sorted, the form that appears inside SignerInfo.
    return encodeAttributes(true, true);
  }


  /**
   * Get the DER encoded form of the signed attributes.
   * This encoding will only be re-created on changes.
   * @param tagged Should the attributes be returned tagged 
   * as defined in <em>SignerInfo.signedAttributes</em> or 
   * instead tagged as a real SET, just as they are to sign.
   * @param sort if <code>true</code> the attributes are sorted 
   * according to DER, otherwise they are returned in their 
   * original order.
   * @return The DER encoded attributes.
   */
  byte[] encodeAttributes(boolean tagged, boolean sort) 
  		throws CodingException
  {
    byte[] encoded;
    if (this.encodedAttributes == null) {
    	// encode from scratch
    	encoded = DerCoder.encode(
    			(tagged) ? buildAsn1Object(sort) : toAsn1SET(sort));
    } else {
      // The signature covers the attributes encoded as a plain SET, not with the [0] tag. The copy
      // keeps the recorded tagged bytes unchanged.
      if (tagged != true) {
        encoded = (byte[]) this.encodedAttributes.clone();
        // Only the identifier byte differs between the two forms; for example, an [0] constructed
        // tag of 0xA0 becomes 0x31. Length and content stay the same.
        encoded[0] = (byte) 0x31; // change tag to 0x11 | CONSTRUCTED
      } else {
        // Returns the internal array, not a copy, so callers must not modify it.
        encoded = this.encodedAttributes;
      }
    }

    return encoded;
  }


  /**
   * Clear the encoded form and set it to <code>null</code> to cause it 
   * to be recomputed when retrieved.
   */
  public void clearEncoded()
  {
    // Clears the parent's cached state as well, so that every cached form is rebuilt.
    super.clearEncoded();
    this.encodedAttributes = null;
  }
}
