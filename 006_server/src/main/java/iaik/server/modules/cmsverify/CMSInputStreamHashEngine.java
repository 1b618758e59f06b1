/*
 * Adapts the server crypto module's hash engine to the iaik.cms InputStreamHashEngine interface,
 * so CMS code can read the data stream and fetch its hash. Each method forwards directly to the
 * wrapped engine.
 */
package iaik.server.modules.cmsverify;

import iaik.cms.InputStreamHashEngine;

import java.io.InputStream;
import java.security.DigestException;

public class CMSInputStreamHashEngine implements InputStreamHashEngine {

	/**
	 * Set only by the constructor; every method calls through it, so it must be non-null before
	 * any method is used.
	 */
	iaik.server.modules.crypto.InputStreamHashEngine inputStreamHashEngine_;

	public CMSInputStreamHashEngine(iaik.server.modules.crypto.InputStreamHashEngine inputStreamHashEngine) {
		inputStreamHashEngine_ = inputStreamHashEngine;
		
	}

	/* (non-Javadoc)
	 * @see iaik.cms.InputStreamHashEngine#getHash()
	 */
	public byte[] getHash() {
		return inputStreamHashEngine_.getHash();
	}

	/* (non-Javadoc)
	 * @see iaik.cms.InputStreamHashEngine#getHash(int)
	 */
	public byte[] getHash(int hashLen) throws DigestException {
		return inputStreamHashEngine_.getHash(hashLen);
	}

	/* (non-Javadoc)
	 * @see iaik.cms.InputStreamHashEngine#getInputStream()
	 */
	public InputStream getInputStream() {
		return inputStreamHashEngine_.getInputStream();
	}

}
