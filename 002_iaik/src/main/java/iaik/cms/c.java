/*
 * Creates CMS implementation objects from a registry of classes keyed by type and OID: register
 * stores a class, and create looks it up and instantiates it through its no-argument constructor.
 * A class must be registered before create can find it.
 */
package iaik.cms;

import iaik.asn1.ObjectID;

import java.util.HashMap;

/**
 * Default ContentFactory: keeps the registered implementation classes per type and OID and
 * creates them with their no-argument constructor.
 */
class c implements ContentFactory {

  private final HashMap classes = new HashMap();

  public synchronized Object create(Class type, ObjectID oid, boolean nullIfUnknown)
      throws InstantiationException {
    // The key is the type's class name, a colon and the OID string, matching the key register
    // builds.
    Class impl = (Class)classes.get(type.getName() + ":" + oid.getID());
    if (impl == null) {
      if (nullIfUnknown) {
        return null;
      }
      throw new InstantiationException("No " + type.getName() + " registered for " + oid.getID());
    }
    return create(impl);
  }

  public Object create(Class implementation) throws InstantiationException {
    try {
      return implementation.getDeclaredConstructor().newInstance();
    } catch (InstantiationException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new InstantiationException("Cannot create " + implementation.getName() + ": " + ex);
    }
  }

  public synchronized void register(Class type, ObjectID oid, Class implementation) {
    // Registering again for the same type and OID replaces the earlier class.
    classes.put(type.getName() + ":" + oid.getID(), implementation);
  }
}
