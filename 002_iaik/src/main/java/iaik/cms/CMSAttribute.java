package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;

/**
 * This class represents a CMS attribute, that is an attribute type and
 * its encoded, possibly user-defined, attribute value(s).
 */
public class CMSAttribute
  extends Attribute
{

  
  /**
   * Cached encoded form of the whole attribute; null means it must be built from type and values.
   */
  private byte[] encoded;
  
  /**
   * Set in only one constructor and never read.
   */
  private boolean encodingValid;
  
  CMSAttribute()
  {
    super();
    encodingValid = false;
  }

  
  CMSAttribute(ObjectID type, ASN1Object[] values)
  {
    super(type, values);
  }
  
  
  CMSAttribute(AttributeValue attributeValue) throws CodingException
  {
    super(attributeValue);
  }


  /**
   * Returns the first attribute value in this <code>Attribute</code>.
   * If the value is encoded, it is decoded according the attribute type.
   * @return the first attribute value in this <code>Attribute</code>, or null if there is none
   * @throws CodingException if decoding of the encoded attribute value fails.
   */
  public AttributeValue getAttributeValue()
    throws CodingException
  {
    AttributeValue result = null;
    AttributeValue[] values = getAttributeValues();
    // Null is returned when there are no values; an empty array is not treated as an error.
    if (values.length > 0)
      result = values[0];    

    return result;
  }



  /**
   * Returns all attribute values in this <code>Attribute</code>.
   * Values held as <code>EncodedAttributeValue</code> are returned as
   * separate instances, as user
   * applications may do something like:
   * <code>AttributeValue[] attributeValues = attribute.getAttributeValues()</code>
   * <code>attributeValues[0] = aDummyValue</code>
   * <code>attribute.addAttributeValue(attributeValues[0])</code>
   * @returns all attribute values in this <code>Attribute</code>
   * 
   * @throws CodingException if decoding a attribute value fails.
   */
  public AttributeValue[] getAttributeValues()
    throws CodingException
  {
    AttributeValue[] values = super.getAttributeValues();
    AttributeValue[] result = null;
    int len = values.length;
    for (int i = 0; i < len; i++)
    {
      AttributeValue value = values[i];
      if (value instanceof EncodedAttributeValue)
      {
        // The copy is made lazily, only once the first encoded value appears; earlier slots are
        // filled from the originals.
        if (result == null)
        {
          result = new AttributeValue[values.length];
          for (int j=0; j<i; j++)
            result[j] = values[j];            
        }
        /*
         * here we need to return copies, so that user apps do not change 
         * themself.
         */          
        result[i] = ((EncodedAttributeValue)value).getValue();        
      }
      // Unknown values are resolved once and written back into the superclass array, so they stay
      // resolved on later calls.
      if (value instanceof UnknownAttributeValue)
      {
        /*
         * we construct an appropriate attribute value by looking up the factories
         * at hand (as we have only the wrapping object id.).
        */
        AttributeValue newValue = CMSAttributes.resolveAttributeValue((UnknownAttributeValue)value);
        values[i] = newValue;
        if (result != null)
          result[i] = newValue;
      }
    }
    
    // With no encoded values, the returned array is the one from the superclass.
    return (result == null) ? values : result;
  }

  /**
   * Returns the encoded form of all the attribute values in this <code>Attribute</code>.
   * This method does not decode the encoded forms but returns the encoded
   * form wrapped in an <code>EncodedAttributeValue</code> (these may be separate instances
   * on invocation).
   */
  public EncodedAttributeValue[] getEncodedAttributeValues()
    throws CodingException
  {
    AttributeValue[] values = super.getAttributeValues();
    EncodedAttributeValue[] result = new EncodedAttributeValue[values.length];
    int len = values.length;
    for (int i = 0; i < len; i++)
    {
      AttributeValue value = values[i];
      // Values are wrapped so that every one contributes its own cached encoding, if it has one.
      if (value instanceof EncodedAttributeValue)
        result[i] = (EncodedAttributeValue)value;
      else
        result[i] = new EncodedAttributeValue(value);
    }
    return result;
  }

  
  
  /**
   * Return an ASN.1 version of this attribute, using the cached encoding if available.
   */
  public ASN1Object toASN1Object (boolean useSubObjectEncoding)
  {
    ASN1Object asn1Object = null;
    // If a cached encoding exists and decodes successfully, it is used; otherwise the SEQUENCE is
    // rebuilt.
    if (encoded != null)
      asn1Object = Utils.decodeForProvider(encoded, null);
    if (asn1Object == null)
    {
      try
      {
        SEQUENCE result = new SEQUENCE();
        ObjectID type = getType();
        if (type instanceof CMSObjectID)
        {
          CMSObjectID cmsObjectID = (CMSObjectID)type;
          // The type is re-decoded from its cached bytes so the original OID encoding is kept.
          result.addComponent(Utils.decodeForProvider(cmsObjectID.getEncoded(), type));
        }
        else
          result.addComponent(type);
        // The values go in a SET; useSubObjectEncoding is passed into its constructor.
        SET set = new SET(useSubObjectEncoding);      
        EncodedAttributeValue[] values = getEncodedAttributeValues();
        for (int i=0; i<values.length; i++)
          set.addComponent(values[i].toASN1Object());
        result.addComponent(set);
        asn1Object = result;        
      }
      catch (CodingException ex)
      {
        // toASN1Object cannot throw a checked exception, so the error is wrapped as a runtime
        // exception.
        throw new RuntimeException("ASN.1 component error: " + ex.toString());  
      }
    }
    return asn1Object;
  }


  void setEncoded(byte[] encoded)
  {
    this.encoded = encoded;
  }
  
  
  public void addAttributeValue(AttributeValue value) throws CodingException, IllegalArgumentException {
    super.addAttributeValue(value);
    // Only the attribute's own cache is dropped; caches on the type and the values stay, because
    // they are still valid.
    clearEncoded(false);
  }

  
  public void setAttributeValue(AttributeValue value) throws CodingException, IllegalArgumentException {
    super.setAttributeValue(value);
    clearEncoded(false);    
  }

  
  /**
   * Returns the encoded form of this <code>Attribute</code>; the cached
   * encoding if available, otherwise a newly generated one.
   * @return the encoded form  of this <code>Attribute</code>.
   */
  public byte[] getEncoded()
  {
    return encodeIfNeeded(true);
  }

  
  
  /**
   * Returns the cached encoded form of this <code>Attribute</code>, generating
   * a new one if none is cached and <code>forceEncoding</code> is set.
   * @param forceEncoding if true then the encoding is generated if not available.
   * @return the encoded form of this <code>Attribute</code>, or null if none is cached and forceEncoding is false.
   */
	byte[] encodeIfNeeded(boolean forceEncoding)
	{
		// With forceEncoding false, null is returned when nothing is cached and no encoding is
		// generated.
		byte[] encoding = encoded;
		if ((encoding == null) && forceEncoding)
    	encoding = DerCoder.encode(toASN1Object());
		return encoding;
	}	
  
  public void clearEncoded()
  {
    clearEncoded(true);
  }
  
  /**
   * With clearValues set, the caches on the type and on each encoded value are also dropped, so a
   * full re-encode follows.
   */
  public void clearEncoded(boolean clearValues)
  {
  	encoded = null;
  	if (clearValues)
  	{
  		ObjectID type = getType();
  		if (type instanceof CMSObjectID)
  		{
  			CMSObjectID cmsObjectID = (CMSObjectID)type;
  			cmsObjectID.clearEncoded();
  		}
  		try
  		{
  			AttributeValue[] attributeValues = super.getAttributeValues();
  			for (AttributeValue attributeValue : attributeValues)
  				if (attributeValue instanceof EncodedAttributeValue)
  					((EncodedAttributeValue)attributeValue).setEncoded((byte[])null);
  		}
  		catch (CodingException ex)
  		{}
  	}
  }
  
  /**
   * Returns the values contained in this <code>Attribute</code>. As usual
   * for <code>ASN1Object</code> arrays each element must be an instance of
   * <code>ASN1Object</code>.
   * 
   * @return the values of this <code>Attribute</code>.
   */
  public ASN1Object[] getValue ()
  {
    ASN1Object[] values = null;
    try
    {
      AttributeValue[] attributeValues = getAttributeValues();
      if (attributeValues != null)
      {
        values = new ASN1Object[attributeValues.length];
        for (int i=0; i<attributeValues.length; i++)
        {
          try
          {
            values[i] = attributeValues[i].toASN1Object();
          }
          catch (CodingException ex)
          {
            throw new RuntimeException("ASN.1 component error: " + ex.toString());  
          }
        }
      }
    }
    catch (CodingException ex)
    {
      // If the values cannot be decoded, the raw superclass values are returned instead.
      values = super.getValue();
    }
    return values;
  } // getValue
  
  
  /* (non-Javadoc)
   * @see iaik.asn1.structures.Attribute#toString()
   */
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    ObjectID attributeId = getType();
    if (attributeId != null)
      result.append(attributeId.getName()+":\n");
    try
    {
      AttributeValue[] attributeValues = getAttributeValues();
      if (attributeValues != null && attributeValues.length > 0)
      {  
        for (int i=0; i<attributeValues.length; i++)
        {
          result.append(attributeValues[i].toString());
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure while printing the values falls back to the superclass representation.
      return super.toString();
    }
    return result.toString();
  }


  
} // end-of-class CMSAttribute
