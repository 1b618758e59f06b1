/*
 * Registers the ECCelerate provider at the end of the provider list and reaches it by name through
 * the JCA factories. Small helpers make single sign, verify and key-agreement calls over the fixed
 * MSG. jdkPublic and jdkPrivate re-decode keys in SunEC from their X.509 and PKCS#8 encodings, so
 * results can be checked against the JDK. Later tests go below the JCA to the provider's curve,
 * field and shared-info classes and check arithmetic results and that out-of-place operations
 * leave their inputs unchanged. The one global setting touched, point compression, is switched
 * back off in a finally block.
 */
package iaik.security.ec.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.security.ec.ecies.ECIESParameterSpec;
import iaik.security.ec.eddsa.EdDSAContext;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.ExtensionFieldFactory;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;
import iaik.security.ec.math.field.SexticExtensionFieldElement;
import iaik.security.ec.math.field.SexticOverQuadraticTowerExtensionField;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The provider's jobs through the JCA, checked against the JDK's own implementations where it has
 * them, and the rules they rest on.
 */
class ECCelerateTest {

  /**
   * Used both to remove the provider and in every getInstance call, so each lookup is pinned to
   * ECCelerate.
   */
  private static final String P = "IAIK ECCelerate";

  private static final byte[] MSG = "message".getBytes();

  @BeforeAll
  static void addProvider() {
    // last, as users add it: at the front (addAsProvider) its "EC" parameters would serve the JDK's EC
    Security.removeProvider(P);
    // The provider is removed first because Security.addProvider does nothing when a provider of
    // that name is already installed.
    Security.addProvider(ECCelerate.getInstance());
  }

  /**
   * curve is null for Ed25519, Ed448, X25519 and X448, whose curve is fixed by the algorithm name;
   * the generator then keeps its own setting.
   */
  private static KeyPair generate(final String alg, final String curve) throws GeneralSecurityException {
    final KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg, P);
    if (curve != null) {
      kpg.initialize(new ECGenParameterSpec(curve));
    }
    return kpg.generateKeyPair();
  }

  private static byte[] sign(final String alg, final String provider, final PrivateKey key) throws GeneralSecurityException {
    final Signature s = Signature.getInstance(alg, provider);
    s.initSign(key);
    s.update(MSG);
    return s.sign();
  }

  private static boolean verify(final String alg, final String provider, final PublicKey key, final byte[] sig)
      throws GeneralSecurityException {
    final Signature s = Signature.getInstance(alg, provider);
    s.initVerify(key);
    s.update(MSG);
    return s.verify(sig);
  }

  /**
   * SunEC must parse the provider's X.509 encoding, so this also checks that encoding.
   */
  private static PublicKey jdkPublic(final String alg, final PublicKey key) throws GeneralSecurityException {
    return KeyFactory.getInstance(alg, "SunEC").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
  }

  private static PrivateKey jdkPrivate(final String alg, final PrivateKey key) throws GeneralSecurityException {
    return KeyFactory.getInstance(alg, "SunEC").generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
  }

  /**
   * Single-phase two-party agreement: the peer's public key is the last and only phase.
   */
  private static byte[] agree(final String alg, final String provider, final PrivateKey priv, final PublicKey pub)
      throws GeneralSecurityException {
    final KeyAgreement ka = KeyAgreement.getInstance(alg, provider);
    ka.init(priv);
    ka.doPhase(pub, true);
    return ka.generateSecret();
  }

  @Test
  void keyPairsLieOnTheirCurves() throws Exception {
    for (final String curve : new String[] { "secp192r1", "secp224r1", "secp256r1", "secp384r1", "secp521r1",
        "secp256k1", "brainpoolP320r1", "brainpoolP384t1", "FRP256v1", "prime239v3" }) {
      final ECPublicKey key = (ECPublicKey) generate("EC", curve).getPublic();
      // The cast holds for every listed curve, since each is over a prime field.
      final BigInteger p = ((ECFieldFp) key.getParams().getCurve().getField()).getP();
      final BigInteger x = key.getW().getAffineX(), y = key.getW().getAffineY();
      // Checks y^2 - x^3 - a x - b ≡ 0 mod p, the short Weierstrass equation, for the generated
      // public point.
      assertEquals(0, y.pow(2).subtract(x.pow(3)).subtract(key.getParams().getCurve().getA().multiply(x))
          .subtract(key.getParams().getCurve().getB()).mod(p).signum(), curve);
    }
    for (final String alg : new String[] { "Ed25519", "Ed448", "X25519", "X448" }) {
      final PublicKey key = generate(alg, null).getPublic();
      // For these key types SunEC must re-encode the public key to the very same bytes.
      assertArrayEquals(key.getEncoded(), jdkPublic(alg, key).getEncoded(), alg);
    }
  }

  @Test
  void ecdsaInteroperatesWithTheJdk() throws Exception {
    final KeyPair ours = generate("EC", "secp256r1");
    // The JDK key pair is passed to ECCelerate as it is, so the provider must accept SunEC key
    // objects.
    final KeyPair jdk = KeyPairGenerator.getInstance("EC", "SunEC").generateKeyPair();
    assertTrue(verify("SHA256withECDSA", "SunEC", jdkPublic("EC", ours.getPublic()), sign("SHA256withECDSA", P, ours.getPrivate())));
    assertTrue(verify("SHA256withECDSA", P, jdk.getPublic(), sign("SHA256withECDSA", "SunEC", jdk.getPrivate())));
    // These digests and the Plain (r||s) formats are only round-tripped within the provider.
    for (final String alg : new String[] { "SHA1withECDSA", "SHA384withECDSA", "SHA3-256withECDSA",
        "RIPEMD160withECDSA", "WHIRLPOOLwithECDSA", "SHA256withECDSAPlain", "SHA512withECDSAPlain" }) {
      assertTrue(verify(alg, P, ours.getPublic(), sign(alg, P, ours.getPrivate())), alg);
    }
  }

  @Test
  void eddsaInteroperatesWithTheJdk() throws Exception {
    for (final String alg : new String[] { "Ed25519", "Ed448" }) {
      final KeyPair ours = generate(alg, null);
      final KeyPair jdk = KeyPairGenerator.getInstance(alg, "SunEC").generateKeyPair();
      // EdDSA signing is deterministic, so SunEC holding the same private key must produce
      // byte-identical signatures.
      assertArrayEquals(sign(alg, "SunEC", jdkPrivate(alg, ours.getPrivate())), sign(alg, P, ours.getPrivate()), alg);
      assertTrue(verify(alg, P, jdk.getPublic(), sign(alg, "SunEC", jdk.getPrivate())), alg);
      // The prehash variants ("ph" suffix) are only round-tripped within the provider.
      assertTrue(verify(alg + "ph", P, ours.getPublic(), sign(alg + "ph", P, ours.getPrivate())), alg);
    }
    final KeyPair kp = generate("Ed25519", null);
    final Signature s = Signature.getInstance("Ed25519ctx", P);
    // The context is set once, before initSign, and not again before initVerify on the same
    // object.
    s.setParameter(new EdDSAContext("ctx".getBytes()));
    s.initSign(kp.getPrivate());
    s.update(MSG);
    final byte[] sig = s.sign();
    s.initVerify(kp.getPublic());
    s.update(MSG);
    assertTrue(s.verify(sig));
  }

  @Test
  void keyAgreementMatchesTheJdk() throws Exception {
    for (final String[] t : new String[][] { { "ECDH", "EC" }, { "ECDHwithCofactor", "EC" }, { "X25519", "X25519" },
        { "X448", "X448" } }) {
      // The EC entries use secp256r1, while X25519 and X448 fix their own curve.
      final String curve = t[1].equals("EC") ? "secp256r1" : null;
      final KeyPair a = generate(t[1], curve), b = generate(t[1], curve);
      final byte[] secret = agree(t[0], P, a.getPrivate(), b.getPublic());
      // Both directions of the agreement must give the same secret.
      assertArrayEquals(secret, agree(t[0], P, b.getPrivate(), a.getPublic()), t[0]);
      // Both EC names are checked against the JDK's plain ECDH, which matches here because
      // secp256r1 has cofactor 1.
      final String jdkAlg = t[1].equals("EC") ? "ECDH" : t[1];
      assertArrayEquals(secret, agree(jdkAlg, "SunEC", jdkPrivate(t[1], a.getPrivate()), jdkPublic(t[1], b.getPublic())), t[0]);
    }
  }

  @Test
  void eciesDecryptsAndRefusesChangedCiphertext() throws Exception {
    final KeyPair kp = generate("EC", "secp256r1");
    for (final String alg : new String[] { "ECIES", "ECIESwithAES-CBC", "ECIESwithDESede-CBC", "ECIESwithAES-CTR" }) {
      final Cipher c = Cipher.getInstance(alg, P);
      c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
      final byte[] ct = c.doFinal(MSG);
      // The parameters produced during encryption are handed to decryption on the same Cipher
      // object.
      final AlgorithmParameters params = c.getParameters();
      c.init(Cipher.DECRYPT_MODE, kp.getPrivate(), params);
      assertArrayEquals(MSG, c.doFinal(ct), alg);
      // Offset 70 lies past the 65-byte ephemeral point at the start of the ciphertext, in the
      // encrypted data or its tag, so decryption must throw and not return altered plaintext.
      ct[70] ^= 1;
      c.init(Cipher.DECRYPT_MODE, kp.getPrivate(), params);
      assertThrows(GeneralSecurityException.class, () -> c.doFinal(ct), alg);
    }
  }

  @Test
  void keyFactoriesAndParametersRoundTrip() throws Exception {
    for (final String alg : new String[] { "EC", "X25519", "X448", "Ed25519", "Ed448" }) {
      final KeyPair kp = generate(alg, alg.equals("EC") ? "brainpoolP256r1" : null);
      final KeyFactory kf = KeyFactory.getInstance(alg, P);
      // Public keys are compared with equals, private keys by their encodings.
      assertEquals(kp.getPublic(), kf.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded())), alg);
      assertArrayEquals(kp.getPrivate().getEncoded(),
          kf.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded())).getEncoded(), alg);
    }
    for (final Object[] t : new Object[][] { { "EC", new ECGenParameterSpec("secp384r1") },
        { "Ed", new ECGenParameterSpec("Ed25519") }, { "ECIES", new ECIESParameterSpec() } }) {
      final AlgorithmParameters a = AlgorithmParameters.getInstance((String) t[0], P);
      a.init((java.security.spec.AlgorithmParameterSpec) t[1]);
      final AlgorithmParameters b = AlgorithmParameters.getInstance((String) t[0], P);
      // Each parameter object is encoded, decoded into a fresh instance and re-encoded, which must
      // give the same bytes.
      b.init(a.getEncoded());
      assertArrayEquals(a.getEncoded(), b.getEncoded(), (String) t[0]);
    }
  }

  @Test
  void pointCompressionKeepsKeysDecodable() throws Exception {
    ECCelerate.enablePointCompression(true);
    try {
      final KeyPair kp = generate("EC", "secp256r1");
      // A compressed P-256 point takes 33 bytes, plus the 26-byte SubjectPublicKeyInfo header, 59
      // in all; the uncompressed form would be 91.
      assertEquals(59, kp.getPublic().getEncoded().length);
      assertEquals(kp.getPublic(), KeyFactory.getInstance("EC", P).generatePublic(
          new X509EncodedKeySpec(kp.getPublic().getEncoded())));
    } finally {
      // A global setting, reset in finally so later tests get uncompressed encodings even if an
      // assertion fails.
      ECCelerate.enablePointCompression(false);
    }
  }

  @Test
  void pointOffTheCurveIsRefused() throws Exception {
    final byte[] enc = generate("EC", "secp256r1").getPublic().getEncoded();
    // The last byte is the low byte of y, so flipping its lowest bit almost surely moves the point
    // off the curve, and decoding must reject it.
    enc[enc.length - 1] ^= 1;
    assertThrows(InvalidKeySpecException.class,
        () -> KeyFactory.getInstance("EC", P).generatePublic(new X509EncodedKeySpec(enc)));
  }

  @Test
  void wrongSignatureIsRefused() throws Exception {
    final KeyPair kp = generate("EC", "secp256r1");
    final byte[] sig = sign("SHA256withECDSA", P, kp.getPrivate());
    // The last byte of the DER ECDSA signature belongs to s.
    sig[sig.length - 1] ^= 1;
    assertFalse(verify("SHA256withECDSA", P, kp.getPublic(), sig));
    final KeyPair ed = generate("Ed25519", null);
    final byte[] edSig = sign("Ed25519", P, ed.getPrivate());
    // Byte 40 lies in S, the second 32-byte half of a 64-byte Ed25519 signature.
    edSig[40] ^= 1;
    assertFalse(verify("Ed25519", P, ed.getPublic(), edSig));
  }

  @Test
  void keyOfAnotherCurveIsRefused() throws Exception {
    final KeyAgreement ka = KeyAgreement.getInstance("ECDH", P);
    ka.init(generate("EC", "secp256r1").getPrivate());
    // A secp384r1 public key against a secp256r1 private key must fail at doPhase.
    assertThrows(InvalidKeyException.class, () -> ka.doPhase(generate("EC", "secp384r1").getPublic(), true));
  }

  @Test
  void eciesTakesAFreshEphemeralKeyForEachMessage() throws Exception {
    final KeyPair kp = generate("EC", "secp256r1");
    final Cipher c = Cipher.getInstance("ECIESwithAES-CBC", P);
    c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
    final AlgorithmParameters params = c.getParameters();
    // The buffer is sized by getOutputSize, and len holds the bytes actually written.
    final byte[] first = new byte[c.getOutputSize(MSG.length)];
    final int len = c.doFinal(MSG, 0, MSG.length, first);
    final java.nio.ByteBuffer in = java.nio.ByteBuffer.allocate(MSG.length + 1);
    // A leading pad byte with position 1 makes the ByteBuffer path read only MSG, from an offset.
    in.put((byte) 0).put(MSG).flip().position(1);
    final java.nio.ByteBuffer second = java.nio.ByteBuffer.allocate(first.length);
    // No init between the two doFinal calls, so the cipher is still in encrypt mode with the same
    // public key.
    c.doFinal(in, second);
    // The first 65 bytes are the uncompressed ephemeral public point (1 + 32 + 32 for P-256), and
    // they must differ between the two messages.
    assertFalse(java.util.Arrays.equals(java.util.Arrays.copyOf(first, 65), java.util.Arrays.copyOf(second.array(), 65)));
    // Both ciphertexts decrypt under the parameters taken before the first encryption.
    c.init(Cipher.DECRYPT_MODE, kp.getPrivate(), params);
    assertArrayEquals(MSG, c.doFinal(first, 0, len));
    // After the ByteBuffer doFinal, second.position() is the number of bytes written.
    assertArrayEquals(MSG, c.doFinal(second.array(), 0, second.position()));
  }

  @Test
  void verificationGoesOnAfterAMalformedSignature() throws Exception {
    for (final String[] t : new String[][] { { "EC", "SHA256withECDSA" }, { "Ed25519", "Ed25519" } }) {
      final KeyPair kp = generate(t[0], t[0].equals("EC") ? "secp256r1" : null);
      final byte[] sig = sign(t[1], P, kp.getPrivate());
      final Signature s = Signature.getInstance(t[1], P);
      s.initVerify(kp.getPublic());
      s.update(MSG);
      // An all-zero signature one byte short must throw rather than return false; the same object,
      // fed MSG again, must then still verify the good signature.
      assertThrows(java.security.SignatureException.class, () -> s.verify(new byte[sig.length - 1]), t[1]);
      s.update(MSG);
      assertTrue(s.verify(sig), t[1]);
    }
  }

  @Test
  void equalPrivateKeysHashAlike() throws Exception {
    for (final String alg : new String[] { "EC", "Ed25519" }) {
      final PrivateKey key = generate(alg, alg.equals("EC") ? "secp256r1" : null).getPrivate();
      final PrivateKey decoded = KeyFactory.getInstance(alg, P).generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
      assertEquals(key, decoded, alg);
      // The equals and hashCode contract must hold between the generated and the decoded key.
      assertEquals(key.hashCode(), decoded.hashCode(), alg);
    }
  }

  @Test
  void sumWithXZeroIsNotNeutral() throws Exception {
    final java.security.spec.ECParameterSpec spec = ((ECPublicKey) generate("EC", "secp256r1").getPublic()).getParams();
    final BigInteger p = ((ECFieldFp) spec.getCurve().getField()).getP();
    // The provider's own P-256 curve is built from the JDK parameters: p, a, b and the order.
    final iaik.security.ec.math.curve.EllipticCurve curve = iaik.security.ec.math.curve.PrimeWeierstrassCurveFactory
        .getCurve(iaik.security.ec.math.field.PrimeFieldByPrimeFactory.getField(p), spec.getCurve().getA(),
            spec.getCurve().getB(), spec.getOrder());
    // (0, sqrt(b)) lies on P-256, since p = 3 mod 4 and b is a square there
    final java.security.spec.ECPoint r = new java.security.spec.ECPoint(BigInteger.ZERO,
        spec.getCurve().getB().modPow(p.add(BigInteger.ONE).shiftRight(2), p));
    final iaik.security.ec.math.curve.ECPoint g = curve.newPoint(spec.getGenerator());
    // q = r - 10G, so 10G + q must give back r, whose x-coordinate is zero, and not the neutral
    // point.
    final iaik.security.ec.math.curve.ECPoint q = curve.newPoint(r).subtractPoint(curve.multiplyPoint(g.clone(), BigInteger.TEN));
    assertEquals(r, curve.multiplyPoint(g.clone(), BigInteger.TEN).addPoint(q).toJDKECPoint());
  }

  @Test
  void montgomeryDoublingMatchesTheLadder() throws Exception {
    // p = 2^255 - 19 with A = 486662 and B = 1, the Curve25519 Montgomery curve.
    final BigInteger p = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    final iaik.security.ec.math.curve.EllipticCurve curve = iaik.security.ec.math.curve.PrimeMontgomeryCurveFactory
        .getCurve(iaik.security.ec.math.field.PrimeFieldByPrimeFactory.getField(p), BigInteger.valueOf(486662), BigInteger.ONE);
    final iaik.security.ec.math.curve.ECPoint g = curve.newPoint(new java.security.spec.ECPoint(BigInteger.valueOf(9), BigInteger.ONE));
    // Multiplying by 4 and doubling twice must give the same encoded point.
    assertArrayEquals(curve.encodePoint(curve.multiplyPoint(g.clone(), BigInteger.valueOf(4))),
        curve.encodePoint(g.clone().doublePoint().doublePoint()));
  }

  @Test
  void traceInTrinomialFieldIsOneBit() {
    // x^7 + x^6 + 1: every power of x below the degree has trace one, so x^2 + x + 1 has trace 1
    final BinaryField field = BinaryFieldByIrreducibleFactory.getField(BigInteger.valueOf(0xc1));
    assertEquals(1, field.getTrace(field.newElement(BigInteger.valueOf(7))));
  }

  @Test
  void twoParameterEquationLeavesBAndSolves() {
    // e^2 + a e = b for a neither zero nor one
    final BinaryField field = BinaryFieldByIrreducibleFactory.getField(BigInteger.valueOf(0xc1));
    final iaik.security.ec.math.field.BinaryFieldElement a = field.newElement(BigInteger.valueOf(3));
    final iaik.security.ec.math.field.BinaryFieldElement e = field.newElement(BigInteger.valueOf(5));
    // b = e^2 + a e, so e solves the equation; in characteristic 2 the other root is e + a.
    final iaik.security.ec.math.field.BinaryFieldElement b = e.squareOutOfPlace().add(a.multiplyOutOfPlace(e));
    // b's value is saved before the call, so the check below shows whether solveEquation changed
    // its argument.
    final BigInteger bValue = b.toBigInteger();
    final iaik.security.ec.math.field.BinaryFieldElement[] z = field.solveEquation(a, b);
    assertEquals(bValue, b.toBigInteger());
    assertTrue(e.equals(z[0]) || e.equals(z[1]));
  }

  @Test
  void negatedCopyLeavesTheOriginal() {
    final BinaryField field = BinaryFieldByIrreducibleFactory.getField(BigInteger.valueOf(0xc1));
    final iaik.security.ec.math.field.BinaryFieldElement x = field.newElement(BigInteger.valueOf(7));
    // In characteristic 2 negation is the identity, so if the out-of-place result shared x's
    // storage, the additions would show in x.
    x.negateOutOfPlace().add(field.newElement(BigInteger.ONE));
    field.negateOutOfPlace(x).add(field.newElement(BigInteger.TWO));
    assertEquals(BigInteger.valueOf(7), x.toBigInteger());
    final iaik.security.ec.math.field.PrimeFieldElement zero = PrimeFieldByPrimeFactory.getField(BigInteger.valueOf(19))
        .newElement(BigInteger.ZERO);
    // -0 = 0 in GF(19), a case where returning the input object itself would also go unnoticed in
    // value.
    zero.negateOutOfPlace().add(zero.getField().getOne());
    assertEquals(BigInteger.ZERO, zero.toBigInteger());
  }

  @Test
  void cyclotomicPowerWithEvenExponent() {
    final BigInteger u = new BigInteger("-4080000000000001", 16);
    // p is the polynomial 36u^4 + 36u^3 + 24u^2 + 6u + 1 evaluated at u.
    final BigInteger p = BigInteger.valueOf(36).multiply(u.pow(4)).add(BigInteger.valueOf(36).multiply(u.pow(3)))
        .add(BigInteger.valueOf(24).multiply(u.pow(2))).add(BigInteger.valueOf(6).multiply(u)).add(BigInteger.ONE);
    final SexticOverQuadraticTowerExtensionField f12 = (SexticOverQuadraticTowerExtensionField)
        ExtensionFieldFactory.getField(PrimeFieldByPrimeFactory.getField(p), 12);
    // Raising to (p^6 - 1)(p^2 + 1) sends a random element into the subgroup of order p^4 - p^2 +
    // 1; there exponentiateUni must agree with exponentiate for the even exponent 6, each working
    // on its own clone of c.
    final SexticExtensionFieldElement c = f12.getUniformlyRandomElement()
        .exponentiate(p.pow(6).subtract(BigInteger.ONE).multiply(p.pow(2).add(BigInteger.ONE)));
    assertEquals(c.clone().exponentiate(BigInteger.valueOf(6)), c.clone().exponentiateUni(BigInteger.valueOf(6)));
  }

  @Test
  void sharedInfoEncodesAlikeTwice() throws Exception {
    final iaik.asn1.structures.AlgorithmID keyInfo = new iaik.asn1.structures.AlgorithmID(
        new iaik.asn1.ObjectID("2.16.840.1.101.3.4.1.2"), new iaik.asn1.OCTET_STRING(new byte[16]));
    final iaik.security.ec.common.X963ASN1SharedInfo info = new iaik.security.ec.common.X963ASN1SharedInfo(
        keyInfo, null, null, new byte[] { 0, 0, 0, (byte) 128 }, null);
    final byte[] first = iaik.asn1.DerCoder.encode(info.toASN1Object());
    // Encoding twice must give equal bytes.
    assertArrayEquals(first, iaik.asn1.DerCoder.encode(info.toASN1Object()));
    // The key info's parameter must still be present after encoding.
    assertTrue(keyInfo.getParameter() != null);
  }

  @Test
  void plainSignatureTakesTwiceTheOrderLength() throws Exception {
    // the order of secp160r1 has 161 bits, so r and s, nearly always below 2^160, take 21 bytes each
    final KeyPair kp = generate("EC", "secp160r1");
    final byte[] sig = sign("SHA1withECDSAPlain", P, kp.getPrivate());
    // 2 × 21 bytes, r and s each in fixed length without DER.
    assertEquals(42, sig.length);
    // BouncyCastle is used as an instance without being registered; it names the same format
    // PLAIN-ECDSA.
    final java.security.Provider bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    final Signature s = Signature.getInstance("SHA1withPLAIN-ECDSA", bc);
    s.initVerify(KeyFactory.getInstance("EC", bc).generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded())));
    s.update(MSG);
    assertTrue(s.verify(sig));
  }
}
