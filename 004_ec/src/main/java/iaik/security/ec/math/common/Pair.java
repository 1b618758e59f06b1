package iaik.security.ec.math.common;

import java.util.Arrays;

/**
 * generic pair of two objects with all equals methods implemented
 */
public final class Pair <A, B>
{
	/**
	 * @return the first object
	 */
	public final A getFirst()
	{
		return first;
	}
	/**
	 * @return the second object
	 */
	public final B getSecond()
	{
		return second;
	}
	
	private final A first;
	private final B second;

	@Override
	public final int hashCode()
	{
		// Hashes both components together; null components are accepted and hash consistently.
		return Arrays.deepHashCode(new Object[]{first, second});
	}

	@Override
	public final boolean equals(Object obj)
	{
		// Requires the exact Pair class, so a subclass or other pair type never compares equal.
		if(obj == this)
			return true;
		else if(obj == null || obj.getClass() != Pair.class)
			return false;

		Pair<?, ?> that = (Pair<?, ?>) obj;

		// Each component matches when identical, or when equals holds in either direction, so a
		// one-sided equals still counts.
		if ( (this.first == that.first || (this.first != null && this.first.equals(that.first)) || (that.first != null && that.first.equals(this.first))) &&
		     (this.second == that.second || (this.second != null && this.second.equals(that.second)) || (that.second != null && that.second.equals(this.second)))
		   )
			return true;

		return false;
	}

	@Override
	public final String toString()
	{
		// Null components print as "null" instead of throwing.
		return "(" + (first != null ? first.toString() : "null") + ", " + (second != null ? second.toString() : "null") + ")";
	}

	/**
	 * create a new Pair
	 * @param pair0 the first object
	 * @param pair1 the second object
	 */
	public static <A,B> Pair<A,B> newInstance(A pair0, B pair1)
	{
		// Either component may be null; the objects are stored as given, not copied.
		return new Pair<A,B>(pair0, pair1);
	}

	/**
	 * private constructor
	 * @param pair0 the first object
	 * @param pair1 the second object
	 */
	private Pair(A pair0, B pair1)
	{
		this.first = pair0;
		this.second = pair1;
	}
}
