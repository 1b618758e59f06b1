// Stand-in for an outside library class (iaik.pki.store.certstore.database.DBStoreFactory): the
// database handlers by database type ("sqlite"), registered by class name; a "jdbc:<type>:..." URI
// selects its handler.
package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DBStoreFactory {

  private static final Map<String, DBStoreHandler> HANDLERS =
      new ConcurrentHashMap<String, DBStoreHandler>();

  private DBStoreFactory() {
  }

  public static void addDBStoreHandler(String dbType, String className,
      TransactionId transactionId) throws PKIException {
    try {
      HANDLERS.put(dbType.toLowerCase(), (DBStoreHandler) Class.forName(className)
          .getDeclaredConstructor().newInstance());
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new PKIException("Cannot load DB store handler " + className, e);
    }
  }

  /** The handler for "jdbc:<type>:..."; for a plain path the only registered handler. */
  public static DBStoreHandler getDBStoreHandler(String uri) throws PKIException {
    DBStoreHandler h = null;
    if (uri != null && uri.startsWith("jdbc:") && uri.indexOf(':', 5) > 0) {
      h = HANDLERS.get(uri.substring(5, uri.indexOf(':', 5)).toLowerCase());
    } else if (uri != null && HANDLERS.size() == 1) {
      h = HANDLERS.values().iterator().next();
    }
    if (h == null) {
      throw new PKIException("No DB store handler for " + uri);
    }
    return h;
  }
}
