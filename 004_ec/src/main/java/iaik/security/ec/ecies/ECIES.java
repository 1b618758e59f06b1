/*
 * Implements the JCE cipher service provider interface for ECIES by passing every engine call,
 * arguments unchanged, to a RawECIES object created with each instance. Init, update and doFinal
 * all reach that one delegate, and this class keeps no other instance state, so any state carried
 * between those calls lives in the delegate. The nested subclasses differ only in their
 * constructors, which give the delegate a parameter spec naming a symmetric cipher transformation:
 * AES128 in CBC or CTR mode, or DESede in CBC mode. This happens during construction, so the spec
 * is already set before any caller can initialise the cipher.
 */
package iaik.security.ec.ecies;

import iaik.asn1.ObjectID;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * ECIES cipher that forwards all calls to a {@link RawECIES} instance.
 */
public class ECIES extends CipherSpi {

	/**
	 * From {@link Cipher}.
	 */
	public static final int ENCRYPT_MODE = Cipher.ENCRYPT_MODE;

	/**
	 * From {@link Cipher}.
	 */
	public static final int DECRYPT_MODE = Cipher.DECRYPT_MODE;

	/**
	 * Object identifier of ECIES.
	 */
	public static final ObjectID OID = new ObjectID("1.3.132.1.8");
	
	/**
	 * Created once per cipher object and never replaced. It is protected so that the nested
	 * subclasses can configure it in their constructors before it is used.
	 */
	protected final RawECIES rawECIES_ = new RawECIES();

	@Override
	// forwarded call
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		return rawECIES_.engineDoFinal(input, inputOffset, inputLen);
	}

	@Override
	// forwarded call
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		return rawECIES_.engineDoFinal(input, inputOffset, inputLen, output,
				outputOffset);
	}

	@Override
	// forwarded call
	protected int engineDoFinal(ByteBuffer input, ByteBuffer output)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		return rawECIES_.engineDoFinal(input, output);
	}

	@Override
	// forwarded call
	protected int engineGetBlockSize() {
		return rawECIES_.engineGetBlockSize();
	}

	@Override
	// forwarded call
	protected byte[] engineGetIV() {
		return rawECIES_.engineGetIV();
	}

	@Override
	// forwarded call
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return rawECIES_.engineGetKeySize(key);
	}

	@Override
	// forwarded call
	protected int engineGetOutputSize(int inputLen) {
		return rawECIES_.engineGetOutputSize(inputLen);
	}

	@Override
	// forwarded call
	protected AlgorithmParameters engineGetParameters() {
		return rawECIES_.engineGetParameters();
	}

	@Override
	// forwarded call
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		rawECIES_.engineInit(opmode, key, random);
	}

	@Override
	// forwarded call
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		rawECIES_.engineInit(opmode, key, params, random);
	}

	@Override
	// forwarded call
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		rawECIES_.engineInit(opmode, key, params, random);
	}

	@Override
	// forwarded call
	protected void engineSetMode(String algorithm)
			throws NoSuchAlgorithmException {
		rawECIES_.engineSetMode(algorithm);
	}

	@Override
	// forwarded call
	protected void engineSetPadding(String algorithm)
			throws NoSuchPaddingException {
		rawECIES_.engineSetPadding(algorithm);
	}

	@Override
	// forwarded call
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return rawECIES_.engineUpdate(input, inputOffset, inputLen);
	}

	@Override
	// forwarded call
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		return rawECIES_.engineUpdate(input, inputOffset, inputLen, output,
				outputOffset);
	}

	public static final class ECIESwithAES_CBC extends ECIES {

		public ECIESwithAES_CBC() {
			super();
			ECIESParameterSpec spec = new ECIESParameterSpec(null,
					"AES128/CBC/PKCS5Padding", "");
			// This runs after super() has built the delegate, so the spec goes to the same object
			// that every later forwarded call uses.
			rawECIES_.setParameterSpec(spec);
		}

	}

	public static final class ECIESwithDESede_CBC extends ECIES {

		public ECIESwithDESede_CBC() {
			super();
			ECIESParameterSpec spec = new ECIESParameterSpec(null,
					"DESede/CBC/PKCS5Padding", "");
			// The transformation names DESede in CBC mode with PKCS5Padding. Nothing else
			// distinguishes this variant from the AES CBC one.
			rawECIES_.setParameterSpec(spec);
		}

	}

	public static final class ECIESwithAES_CTR extends ECIES {

		public ECIESwithAES_CTR() {
			super();
			ECIESParameterSpec spec = new ECIESParameterSpec(null,
					"AES128/CTR/NoPadding", "");
			// The CTR variant pairs the cipher with NoPadding, while both CBC variants use
			// PKCS5Padding.
			rawECIES_.setParameterSpec(spec);
		}

	}

}
