package iaik.esi.sva.util;

import java.util.Date;

/**
 * Gives back a specific date and time.
 * Use only in special occasions e.g. in testing.
 *
 */
public class SpecificTimeStrategy implements ITimeStrategy {
	private Date time;
	
	/**
	 * Instantiate with specific time
	 * @param specificTime if null, then current time will be returned
	 */
	public SpecificTimeStrategy(Date specificTime){
		// A null time is replaced with the time of construction, not the time of each call.
		if(specificTime == null){
			specificTime = new Date();
		}
		
		time = specificTime;
	}

	public Date getTime() {
		return this.time;
	}

}
