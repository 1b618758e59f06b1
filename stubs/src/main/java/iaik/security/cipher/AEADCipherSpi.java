// Stand-in for the outside library's authenticated ciphers "AES/GCM", "AES/CCM" and
// "ChaCha20-Poly1305" of the IAIK provider, handed on to BouncyCastle's GCM, CCM and
// ChaCha20-Poly1305 engines. Initialised with one of this package's CMS specs (or without
// parameters, for encryption), the MAC stays apart from the ciphertext as CMS AuthEnvelopedData
// keeps it: after encryption it is in the spec and in getParameters(); for decryption it is taken
// from the spec at doFinal. With a javax.crypto GCMParameterSpec or IvParameterSpec the tag is
// appended to the ciphertext as usual.
package iaik.security.cipher;

import iaik.security.provider.IAIK;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.AEADCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;

public final class AEADCipherSpi extends CipherSpi {

  private final String kind;
  private AEADCipher engine;
  private AEADSpec spec;
  private boolean encrypt;
  private byte[] nonce;
  private int macLength;

  /** @param kind "GCM", "CCM" or "ChaCha20-Poly1305" */
  public AEADCipherSpi(String kind) {
    this.kind = kind;
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!mode.equalsIgnoreCase(kind)) {
      throw new NoSuchAlgorithmException("Mode " + mode + " not supported by " + kind);
    }
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!padding.equalsIgnoreCase("NoPadding")) {
      throw new NoSuchPaddingException("Only NoPadding supported by " + kind);
    }
  }

  protected int engineGetBlockSize() {
    return kind.equals("ChaCha20-Poly1305") ? 0 : 16;
  }

  protected int engineGetOutputSize(int inputLength) {
    return inputLength + Math.max(macLength, 16);
  }

  protected byte[] engineGetIV() {
    return (nonce == null) ? null : nonce.clone();
  }

  protected AlgorithmParameters engineGetParameters() {
    if (nonce == null) {
      return null;
    }
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance(kind, IAIK.getInstance());
      params.init((spec != null) ? spec : (AlgorithmParameterSpec) new AEADSpec(null, nonce, macLength, null) { });
      return params;
    } catch (NoSuchAlgorithmException | InvalidParameterSpecException ex) {
      throw new IllegalStateException(ex.toString(), ex);
    }
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.getMessage(), ex);
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    AlgorithmParameterSpec spec = null;
    if (params != null) {
      try {
        spec = kind.equals("ChaCha20-Poly1305") ? params.getParameterSpec(IvParameterSpec.class)
            : params.getParameterSpec(javax.crypto.spec.GCMParameterSpec.class);
      } catch (InvalidParameterSpecException ex) {
        throw new InvalidAlgorithmParameterException(ex.toString(), ex);
      }
    }
    engineInit(opmode, key, spec, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    encrypt = (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE);
    spec = null;
    byte[] aad = null;
    if (params instanceof AEADSpec) {
      spec = (AEADSpec) params;
      nonce = spec.nonce;
      macLength = spec.macLength;
      aad = spec.aad;
    } else if (params instanceof javax.crypto.spec.GCMParameterSpec) {
      nonce = ((javax.crypto.spec.GCMParameterSpec) params).getIV();
      macLength = ((javax.crypto.spec.GCMParameterSpec) params).getTLen() / 8;
    } else if (params instanceof IvParameterSpec) {
      nonce = ((IvParameterSpec) params).getIV();
      macLength = 16;
    } else if (params == null && encrypt) {
      spec = new GCMCMSParameterSpec(null, null);
      nonce = null;
      macLength = spec.macLength;
    } else {
      throw new InvalidAlgorithmParameterException("Missing or unsupported " + kind + " parameters: " + params);
    }
    if (nonce == null) {
      if (!encrypt) {
        throw new InvalidAlgorithmParameterException("Missing " + kind + " nonce!");
      }
      nonce = new byte[12];
      (random != null ? random : new SecureRandom()).nextBytes(nonce);
      if (spec != null) {
        spec.nonce = nonce;
      }
    }
    engine = kind.equals("GCM") ? GCMBlockCipher.newInstance(AESEngine.newInstance())
        : kind.equals("CCM") ? CCMBlockCipher.newInstance(AESEngine.newInstance())
        : new ChaCha20Poly1305();
    if (key == null || key.getEncoded() == null) {
      throw new InvalidKeyException("Missing key!");
    }
    try {
      engine.init(encrypt, new AEADParameters(new KeyParameter(key.getEncoded()), macLength * 8, nonce, aad));
    } catch (IllegalArgumentException ex) {
      throw new InvalidAlgorithmParameterException(ex.getMessage(), ex);
    }
  }

  protected byte[] engineUpdate(byte[] input, int offset, int length) {
    byte[] out = new byte[engine.getUpdateOutputSize(length)];
    int n = engine.processBytes(input, offset, length, out, 0);
    return (n == out.length) ? out : Arrays.copyOf(out, n);
  }

  protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
      throws ShortBufferException {
    return copy(engineUpdate(input, offset, length), output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int offset, int length) throws AEADBadTagException {
    byte[] out = (input == null) ? new byte[0] : engineUpdate(input, offset, length);
    if (!encrypt && spec != null) {
      if (spec.mac == null) {
        throw new AEADBadTagException("Missing MAC value!");
      }
      out = Arrays.concatenate(out, engineUpdate(spec.mac, 0, spec.mac.length));
    }
    byte[] last = new byte[engine.getOutputSize(0)];
    int n;
    try {
      n = engine.doFinal(last, 0);
    } catch (InvalidCipherTextException ex) {
      throw new AEADBadTagException(ex.getMessage());
    }
    out = Arrays.concatenate(out, Arrays.copyOf(last, n));
    if (encrypt && spec != null) {
      spec.mac = Arrays.copyOfRange(out, out.length - macLength, out.length);
      out = Arrays.copyOf(out, out.length - macLength);
    }
    return out;
  }

  protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
      throws ShortBufferException, AEADBadTagException {
    return copy(engineDoFinal(input, offset, length), output, outputOffset);
  }

  private static int copy(byte[] result, byte[] output, int outputOffset) throws ShortBufferException {
    if (output == null || output.length - outputOffset < result.length) {
      throw new ShortBufferException("Output buffer too short: " + result.length + " bytes needed");
    }
    System.arraycopy(result, 0, output, outputOffset, result.length);
    return result.length;
  }
}
