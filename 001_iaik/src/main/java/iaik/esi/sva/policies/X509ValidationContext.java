/*
 * Holds the X.509 checking options of a policy: whether the signature is an archive signature, a
 * maximum revocation age, and whether revocation is checked. Each instance starts as not archive,
 * age 0, with revocation checking on, and the setters change these in place.
 */
package iaik.esi.sva.policies;

public class X509ValidationContext {
	private boolean archiveSignature = false;
	private int maxRevocationAge = 0;
	private boolean checkRevocation = true;
	
	
	public X509ValidationContext() {
	}

	public boolean isArchiveSignature() {
		return archiveSignature;
	}

	public void setArchiveSignature(boolean archiveSignature) {
		this.archiveSignature = archiveSignature;
	}

	public int getMaxRevocationAge() {
		return maxRevocationAge;
	}

	public void setMaxRevocationAge(int maxRevocationAge) {
		this.maxRevocationAge = maxRevocationAge;
	}

	public boolean isCheckRevocation() {
		return checkRevocation;
	}

	public void setCheckRevocation(boolean checkRevocation) {
		this.checkRevocation = checkRevocation;
	}
}
