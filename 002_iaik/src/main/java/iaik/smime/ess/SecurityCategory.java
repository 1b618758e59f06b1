package iaik.smime.ess;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/**
 * This class serves as a base class for all security label categories. It is
 * used to define a custom set of category information types and their
 * corresponding values.
 */
public abstract class SecurityCategory implements ASN1Type {

  /**
   * Returns the type of this security category. This method is abstract here
   * and must be implemented by the concrete (derived) classes.
   * 
   * @return The type of this category.
   */
  abstract public ObjectID getType();

  /**
   * Returns a string representation of this security category. Must be
   * implemented by the concrete (derived) classes.
   * 
   * @return The string representation.
   */
  abstract public String toString();

  /**
   * Returns a name by which this security category may be called. The default
   * implementation uses the object identifier name of the type of this object.
   */
  public String getName() {
    // The name comes from the type's ObjectID, so getType must not return null.
    return getType().getName();
  }

  /**
   * Compares the given object for equality with this object.
   * 
   * @param obj
   *          The object to compare for equality.
   * @return true if the given object is a security category of the same type.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SecurityCategory)) {
      return false;
    }

    SecurityCategory other = (SecurityCategory) obj;
    // Equality rests on the category type only; two categories with the same type but different
    // values are equal, and hashCode follows the same rule.
    return getType().equals(other.getType());
  }

  /**
   * Returns the hash code value for this class. Default implementation returns
   * the hash code of the type object of this class.
   * 
   * @return The hash code value.
   */
  public int hashCode() {
    return getType().hashCode();
  }
}
