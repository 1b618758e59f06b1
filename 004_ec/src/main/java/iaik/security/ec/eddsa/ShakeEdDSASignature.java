/*
 * Supplies the hashing steps for EdDSA variants built on a SHAKE256 stream. absorbPrefix resets
 * the stream and writes the domain prefix, flag and context, absorb adds data, and finishHash adds
 * the message and reads the output.
 */
package iaik.security.ec.eddsa;

import iaik.security.md.SHAKE256InputStream;
import iaik.security.md.SHAKEInputStream;
import iaik.utils.Util;

import java.io.IOException;

abstract class ShakeEdDSASignature extends SignatureStatus {

	private static final byte[] PREFIX = Util.toASCIIBytes("SigEd448");

	/** The SHAKE256 implementation. */
	private final SHAKEInputStream shake;

	/**
	 * Constructor.
	 * Normal use: pass a SHAKE256InputStream to the constructor.
	 */
	ShakeEdDSASignature(final SHAKE256InputStream shake, final byte prehashFlag) {
		super(prehashFlag);
		this.shake = shake;
	}

	@Override
	protected void finalize() throws Throwable {
		this.shake.close();
		super.finalize();
	}
	
	@Override
	final void absorbPrefix(byte prehashFlag, byte[] context) {
		// The context length is encoded in a single byte, so more than 255 bytes cannot be
		// represented.
		if(context != null && context.length > 255) {
			throw new IllegalArgumentException("Context too big!");
		}

		this.shake.reset();
		this.shake.update(PREFIX);
		this.shake.update(prehashFlag);

		if(context != null) {
			this.shake.update((byte) context.length);
			this.shake.update(context);
		} else {
			this.shake.update((byte) 0);
		}
    	
    }
    
    @Override
    final byte[] finishHash(byte[] data) {
    	this.shake.update(data);
    	// The output length is fixed at 114 bytes whatever the key size.
    	byte[] result = new byte[114];
    	try {
			this.shake.read(result);
		} catch (IOException e) {
			// ignored
		}

		return result;
    }
    
    @Override
    final void absorb(byte[] data, int offset, int length) {
    	this.shake.update(data, offset, length);
    }

}
