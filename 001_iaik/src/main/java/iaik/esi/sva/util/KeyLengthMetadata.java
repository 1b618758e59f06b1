package iaik.esi.sva.util;

import java.util.Date;

/**
 * A structured representation of the key length (constraint) meta data.
 *
 */
public class KeyLengthMetadata {
	/**
	 * Holds the minimum length together with the date from which it applies.
	 */
	private int minKeylength;
	private Date inceptionDate;
	
	public KeyLengthMetadata(int minKeylength, Date inceptionDate){
		this.minKeylength = minKeylength;
		this.inceptionDate = inceptionDate;
	}

	public int getMinKeylength() {
		return minKeylength;
	}

	public Date getInceptionDate() {
		return inceptionDate;
	}
}
