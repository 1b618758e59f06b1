// Stand-in for an outside library class: static helpers (hex and Base64 text, arrays and
// vectors, streams, certificate conversion and chains, digest lengths, RSA-PSS parameters).
package iaik.utils;

import iaik.asn1.CON_SPEC;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

public final class Util {
  private Util() {
  }

  // ---------------------------------------------------------------- text

  /** Hex bytes separated by ":". */
  public static String toString(byte[] b) {
    return b == null ? "null" : toString(b, 0, b.length);
  }

  public static String toString(byte[] b, int off, int len) {
    return toString(b, off, len, ":");
  }

  /** Hex bytes separated by the given separator. */
  public static String toString(byte[] b, String separator) {
    return b == null ? "null" : toString(b, 0, b.length, separator);
  }

  private static String toString(byte[] b, int off, int len, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = off; i < Math.min(off + len, b.length); i++)
      sb.append(i > off ? separator : "").append(Character.forDigit((b[i] >> 4) & 15, 16))
          .append(Character.forDigit(b[i] & 15, 16));
    return sb.toString().toUpperCase();
  }

  /** Parses hex digits (separators such as ":" or spaces are skipped). */
  public static byte[] toByteArray(String hex) {
    String h = hex.replaceAll("[^0-9a-fA-F]", "");
    if (h.length() % 2 != 0)
      h = "0" + h;
    byte[] b = new byte[h.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  public static byte[] toASCIIBytes(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  public static String toASCIIString(byte[] b, int off, int len) {
    return new String(b, off, len, StandardCharsets.ISO_8859_1);
  }

  /** Base64 in MIME form (lines of 76 characters). */
  public static byte[] Base64Encode(byte[] b) {
    return Base64.getMimeEncoder().encode(b);
  }

  /** Decodes Base64 text (line breaks allowed). */
  public static byte[] decodeByteArray(String base64) {
    return Base64.getMimeDecoder().decode(base64);
  }

  public static int calculateHashCode(byte[] b) {
    return Arrays.hashCode(b);
  }

  // ---------------------------------------------------------------- arrays, vectors, streams

  public static Vector getVector(Object[] items) {
    Vector v = new Vector();
    if (items != null)
      v.addAll(Arrays.asList(items));
    return v;
  }

  public static Object[] toArray(Vector v) {
    return v.toArray();
  }

  public static Object[] toArray(Vector v, Class type) {
    return v.toArray((Object[]) Array.newInstance(type, v.size()));
  }

  /** A copy of the array with the new length (same component type). */
  public static Object[] resizeArray(Object[] array, int length) {
    return Arrays.copyOf(array, length);
  }

  public static byte[] readStream(InputStream in) throws IOException {
    return in.readAllBytes();
  }

  /** Copies the stream to its end, through the given buffer (or a new one if null). */
  public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
    byte[] buf = buffer != null && buffer.length > 0 ? buffer : new byte[8192];
    for (int n; (n = in.read(buf)) >= 0; )
      out.write(buf, 0, n);
  }

  // ---------------------------------------------------------------- certificates and keys

  public static X509Certificate convertCertificate(Certificate cert) throws CertificateException {
    if (cert == null || cert instanceof X509Certificate)
      return (X509Certificate) cert;
    return new X509Certificate(cert.getEncoded());
  }

  public static X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
    if (chain == null)
      return null;
    X509Certificate[] res = new X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++)
      res[i] = convertCertificate(chain[i]);
    return res;
  }

  private static boolean issued(X509Certificate issuer, X509Certificate cert) {
    return issuer.getSubjectDN().equals(cert.getIssuerDN()) && !issuer.equals(cert);
  }

  /**
   * Orders the certificates as a chain from the end entity to the root (reversed if
   * rootFirst); null if they do not form one chain.
   */
  public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean rootFirst)
      throws CertificateException {
    X509Certificate start = null;
    for (X509Certificate c : certs) {
      boolean issuesOther = false;
      for (X509Certificate o : certs)
        issuesOther |= issued(c, o);
      if (!issuesOther) {
        if (start != null)
          return null;
        start = c;
      }
    }
    if (start == null)
      return null;
    X509Certificate[] chain = createCertificateChain(start, certs);
    if (chain.length != certs.length)
      return null;
    if (rootFirst)
      java.util.Collections.reverse(Arrays.asList(chain));
    return chain;
  }

  /** The chain from the given certificate up its issuers among the given certificates. */
  public static X509Certificate[] createCertificateChain(X509Certificate cert, Certificate[] certs)
      throws CertificateException {
    List<X509Certificate> chain = new ArrayList<>();
    for (X509Certificate c = cert; c != null && !chain.contains(c); ) {
      chain.add(c);
      X509Certificate next = null;
      if (certs != null)
        for (Certificate o : certs)
          if (o instanceof X509Certificate && issued((X509Certificate) o, c))
            next = (X509Certificate) o;
      c = next;
    }
    return chain.toArray(new X509Certificate[0]);
  }

  public static iaik.security.rsa.RSAPrivateKey getRSAPrivateKey(Key key) throws InvalidKeyException {
    return key instanceof iaik.security.rsa.RSAPrivateKey ? (iaik.security.rsa.RSAPrivateKey) key
        : new iaik.security.rsa.RSAPrivateKey(key.getEncoded());
  }

  public static iaik.security.rsa.RSAPublicKey getRSAPublicKey(Key key) throws InvalidKeyException {
    return key instanceof iaik.security.rsa.RSAPublicKey ? (iaik.security.rsa.RSAPublicKey) key
        : new iaik.security.rsa.RSAPublicKey(key.getEncoded());
  }

  // ---------------------------------------------------------------- digests and RSA-PSS

  public static int getDigestLength(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    return digestAlgorithm.getMessageDigestInstance().getDigestLength();
  }

  public static int getDigestLength(String digestAlgorithm) {
    try {
      return MessageDigest.getInstance(digestAlgorithm).getDigestLength();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException("Unknown digest algorithm " + digestAlgorithm, e);
    }
  }

  /** PSS parameters with the given hash, MGF1 with the same hash and a salt of the hash length. */
  public static AlgorithmParameterSpec createRsaPssParameters(AlgorithmID hashAlgorithm) throws NoSuchAlgorithmException {
    String hash = hashAlgorithm.getJcaStandardName();
    return new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), getDigestLength(hashAlgorithm), 1);
  }

  /** An RSASSA-PSS AlgorithmID with the parameters of createRsaPssParameters. */
  public static AlgorithmID createRsaPssAlgorithmID(AlgorithmID hashAlgorithm) throws NoSuchAlgorithmException {
    int saltLength = getDigestLength(hashAlgorithm);
    AlgorithmID hash = (AlgorithmID) hashAlgorithm.clone();
    SEQUENCE params = new SEQUENCE();
    if (!hash.equals(AlgorithmID.sha1)) {
      params.addComponent(new CON_SPEC(0, hash.toASN1Object()));
      AlgorithmID mgf = (AlgorithmID) AlgorithmID.mgf1.clone();
      mgf.setParameter(hash.toASN1Object());
      params.addComponent(new CON_SPEC(1, mgf.toASN1Object()));
    }
    if (saltLength != 20)
      params.addComponent(new CON_SPEC(2, new INTEGER(saltLength)));
    AlgorithmID pss = (AlgorithmID) AlgorithmID.rsassaPss.clone();
    pss.setParameter(params);
    return pss;
  }
}
