/*
 * Computes a SHA-1 digest through the IAIK provider and returns it as a hexadecimal string, or
 * null when that algorithm or provider is not available.
 */
package iaik.esi.sva.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class DigestUtil {
	public static String computeSHA1Digest(byte[] toBeDigested){
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA1", "IAIK");
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchProviderException e) {
		}
		
		if(md == null)
			return null;
		
		BigInteger bi = new BigInteger(md.digest(toBeDigested));
		return bi.toString(16);
	}
}
