// Stand-in for an outside library class: gives the named Log, handing every message on to the
// java.util.logging Logger of that name (debug = FINE, info = INFO, warn = WARNING, error = SEVERE),
// prefixed with the transaction id.
package iaik.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

  public static Log getLog(String name) {
    Logger logger = Logger.getLogger(name);
    return new Log() {
      public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
      }
      public void debug(TransactionId id, Object message, Throwable t) {
        log(Level.FINE, id, message, t);
      }
      public void info(TransactionId id, Object message, Throwable t) {
        log(Level.INFO, id, message, t);
      }
      public void warn(TransactionId id, Object message, Throwable t) {
        log(Level.WARNING, id, message, t);
      }
      public void error(TransactionId id, Object message, Throwable t) {
        log(Level.SEVERE, id, message, t);
      }
      private void log(Level level, TransactionId id, Object message, Throwable t) {
        if (logger.isLoggable(level)) {
          logger.log(level, (id == null ? "" : "[" + id + "] ") + message, t);
        }
      }
    };
  }
}
