package iaik.smime.ess;

import iaik.asn1.structures.AttributeValue;

/**
 * This class is the super class of all ESS attribute structures.
 */
public abstract class ESSAttributeValue extends AttributeValue {

  /**
   * Compare this ESS attribute to the given object.
   *
   * @param obj
   *          the object to compare this object with.
   * @return true if obj is an ESS attribute and is equal with this object.
   *         Otherwise it returns false.
   */
  public abstract boolean equals(Object obj);

  /**
   * Returns a hash code of this ESS attribute.
   *
   * @return this objects hash code.
   */
  public int hashCode() {
    // The default hash depends only on the attribute type. Subclasses that refine equals can keep
    // it, or narrow it as some do here.
    return getAttributeType().hashCode();
  }

  /**
   * Checks if multiple occurrence of the attribute represented by this data
   * structure are allowed.
   *
   * @return <code>true</code>
   */
  public boolean multipleAllowed() {
    // Every ESS attribute reports that it may occur more than once, unless a subclass overrides
    // this.
    return true;
  }
}
