package iaik.cms;

import iaik.asn1.ObjectID;

/**
 * Creates the implementation objects registered per type (e.g. Content, ContentStream) and OID.
 */
public interface ContentFactory {

  /**
   * Creates an instance of the class registered for the given type and OID.
   *
   * @param type the type (interface) of the requested object
   * @param oid the OID the implementation is registered for
   * @param nullIfUnknown if true, null is returned for an unregistered OID, else an exception
   * @return the new instance
   * @exception InstantiationException if no class is registered or it cannot be instantiated
   */
  public Object create(Class type, ObjectID oid, boolean nullIfUnknown) throws InstantiationException;

  /**
   * Creates an instance of the given class.
   *
   * @param implementation the class to instantiate
   * @return the new instance
   * @exception InstantiationException if the class cannot be instantiated
   */
  public Object create(Class implementation) throws InstantiationException;

  /**
   * Registers the implementation class for the given type and OID.
   *
   * @param type the type (interface) implemented
   * @param oid the OID
   * @param implementation the implementation class
   */
  public void register(Class type, ObjectID oid, Class implementation);
}
