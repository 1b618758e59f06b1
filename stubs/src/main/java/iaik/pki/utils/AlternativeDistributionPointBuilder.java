// Stand-in for an outside library class (iaik.pki.utils.AlternativeDistributionPointBuilder): reads
// alternative CRL distribution points from a properties file: key = hex SHA-1 hash of the issuer
// certificate, value = CRL URLs separated by spaces or commas.
package iaik.pki.utils;

import iaik.logging.TransactionId;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class AlternativeDistributionPointBuilder {

  private AlternativeDistributionPointBuilder() {
  }

  public static Map<String, List<String>> buildDistributionPointMap(String file,
      TransactionId transactionId) throws UtilsException {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      p.load(in);
    } catch (IOException e) {
      throw new UtilsException("Cannot read alternative distribution points " + file, e);
    }
    Map<String, List<String>> map = new HashMap<String, List<String>>();
    for (String hash : p.stringPropertyNames()) {
      map.put(hash.trim().toLowerCase(), Arrays.asList(p.getProperty(hash).trim().split("[\\s,]+")));
    }
    return map;
  }
}
