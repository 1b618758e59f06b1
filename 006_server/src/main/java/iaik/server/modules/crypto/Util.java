package iaik.server.modules.crypto;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Maps the algorithm names of the modules (see iaik.server.modules.algorithms) to the names of
 * the JCA engines that implement them, and wraps streams for the sign and verify engines.
 */
public final class Util {

  private Util() {
  }

  /**
   * @return the JCA name of the given hash algorithm; the module's hash names are JCA names.
   */
  public static String getJCAStandardHashName(String algorithmName) {
    return algorithmName;
  }

  /**
   * @return the JCA name of the given signature algorithm, e.g. "SHA256withPLAIN-ECDSA" for
   *         "SHA256withECDSAPlain".
   */
  public static String getJCAStandardSignatureName(String algorithmName) {
    if (algorithmName.endsWith("withECDSAPlain")) {
      // Drops the 10 characters "ECDSAPlain" and appends "PLAIN-ECDSA", so "SHA256withECDSAPlain"
      // becomes "SHA256withPLAIN-ECDSA".
      return algorithmName.substring(0, algorithmName.length() - 10) + "PLAIN-ECDSA";
    }
    if (algorithmName.equals("ECDSA_X962_C2TNB191V1")) {
      return "SHA1withECDSA";
    }
    return algorithmName;
  }

  /**
   * @return the JCA name of the given raw signature algorithm, which signs prepared data without
   *         hashing it, e.g. "NONEwithRSA" for "RSA".
   */
  public static String getJCAStandardRawSignatureName(String algorithmName) {
    if (algorithmName.equals("ECDSA_X962_C2TNB191V1")) {
      return "NONEwithECDSA";
    }
    if (algorithmName.equals("ECDSAPlain")) {
      return "NONEwithPLAIN-ECDSA";
    }
    // Names that already start with "NONE" pass through unchanged: "NONEwithRSA" stays as it is,
    // and "RSA" becomes "NONEwithRSA".
    return algorithmName.startsWith("NONE") ? algorithmName : "NONEwith" + algorithmName;
  }

  /**
   * @return a stream that reads from the given one and feeds the bytes read into the signature
   *         engine.
   */
  public static InputStream signatureInputStream(InputStream in, final Signature engine) {
    return new FilterInputStream(in) {
      public int read() throws IOException {
        byte[] b = new byte[1];
        // Reads through the array method so single bytes reach the engine too. The & 0xFF turns
        // byte -1 into 255, so it is not taken for EOF.
        return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xFF);
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // Only positive counts update the engine; -1 at EOF and 0 feed nothing.
        if (n > 0) {
          update(engine, b, off, n);
        }
        return n;
      }

      // No mark or reset, since replayed bytes would be fed to the engine twice.
      public boolean markSupported() {
        return false;
      }
    };
  }

  /**
   * @return a stream that writes to the given one and feeds the bytes written into the signature
   *         engine.
   */
  public static OutputStream signatureOutputStream(OutputStream out, final Signature engine) {
    return new FilterOutputStream(out) {
      public void write(int b) throws IOException {
        // Goes through the array write so that the single byte is also fed to the engine.
        write(new byte[] { (byte) b }, 0, 1);
      }

      public void write(byte[] b, int off, int len) throws IOException {
        // The write comes before the engine update, so a failed write leaves the engine untouched.
        out.write(b, off, len);
        update(engine, b, off, len);
      }
    };
  }

  private static void update(Signature engine, byte[] b, int off, int len) throws IOException {
    try {
      engine.update(b, off, len);
    } catch (SignatureException ex) {
      // Stream methods may only throw IOException, so the SignatureException is wrapped and kept
      // as the cause.
      throw new IOException(ex.toString(), ex);
    }
  }
}
