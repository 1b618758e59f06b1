// Stand-in for a device: the key module on a hardware security device, which this machine lacks.
// It is a module with no keys and no algorithms: it lists no key entries, and every request for
// a key fails with UnknownKeyException (as NullKeyModule does).
package iaik.server.modules.keys;

import iaik.logging.Log;
import iaik.logging.TransactionId;

class HardwareKeyModule extends NullKeyModule {

  HardwareKeyModule(Log log, TransactionId transactionId, HardwareKeyModuleConfiguration configuration) {
    super(log, transactionId);
  }
}
