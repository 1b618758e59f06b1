/*
 * Supplies the hashing steps for EdDSA variants built on a MessageDigest from the IAIK provider.
 * absorbPrefix resets the digest and writes the domain prefix, absorb adds data, and finishHash
 * appends the message and returns the digest.
 */
package iaik.security.ec.eddsa;

import iaik.security.provider.IAIK;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

abstract class EdDSASignature extends SignatureStatus {
	
	private static final byte[] PREFIX = Util.toASCIIBytes("SigEd25519 no Ed25519 collisions");

	/** The MessageDigest object used for preHashing the message. */
    final MessageDigest digest;

	/**
	 * Constructor.
	 * 
	 * @param algorithm
	 */
    EdDSASignature(final String algorithm, final byte prehashFlag) {
		super(prehashFlag);
		try {
			this.digest = MessageDigest.getInstance(algorithm, IAIK.getInstance());
		} catch(NoSuchAlgorithmException ex) {
			throw new ProviderException(ex);
		}
	}
    
    @Override
    void absorbPrefix(byte prehashFlag, byte[] context) {
    	this.digest.reset();
		this.digest.update(PREFIX);
		this.digest.update(prehashFlag);
		// The context length goes in as one byte, followed by the context bytes; with no context
		// only a zero length byte is written.
		if(context != null) {
			this.digest.update((byte) context.length);
			this.digest.update(context);
		} else {
			this.digest.update((byte) 0);
		}
    }

	@Override
	final byte[] finishHash(byte[] data) {
		return this.digest.digest(data);
	}
	
	@Override
	final void absorb(byte[] data, int offset, int length) {
		this.digest.update(data, offset, length);
	}

}
