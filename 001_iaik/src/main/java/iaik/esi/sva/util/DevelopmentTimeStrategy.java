package iaik.esi.sva.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Gives back a specified date and time. Useful in development environment.
 *
 */
public class DevelopmentTimeStrategy implements ITimeStrategy {
	/**
	 * Always returns the same fixed local date, whatever the real time is.
	 */
	public Date getTime() {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.set(2013, Calendar.MAY, 12, 0, 0);
		return calendar.getTime();
	}
}
