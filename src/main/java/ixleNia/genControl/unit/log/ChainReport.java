/*
 * Joins two serializable values, a and b, into one report. The text is their string forms
 * concatenated with no separator, and a null side adds nothing. Equality and the hash both depend
 * on the two values.
 */
package ixleNia.genControl.unit.log;

import java.io.Serializable;

public class ChainReport
	implements Serializable
{
	public final Serializable a;
	public final Serializable b;

	public ChainReport (Serializable a,
						Serializable b)
	{
		this.a = a;
		this.b = b;
	}

	// ------------------------------------------------

	public String toString ()
	{
		if (a != null)
			{
				if (b == null)
				{
					return a.toString ();
				}

				return a.toString () + b.toString ();
			}

		// a is null

		if (b == null)
		{
			// If both sides are null, the text is empty.
			return "";
		}

		return b.toString ();
	}

	public boolean equals (Object o)
	{
		if (!(o instanceof ChainReport))
		{
			return false;
		}

		ChainReport o1 = (ChainReport)o;

		// a

		if (a == null && o1.a != null)
		{
			return false;
		}
		if (a != null && !a.equals (o1.a))
		{
			return false;
		}

		// b

		if (b == null && o1.b != null)
		{
			return false;
		}
		if (b != null && !b.equals (o1.b))
		{
			return false;
		}

		return true;
	}

	public int hashCode ()
	{
		// The hash adds the two sides, and a null side counts as 0, so two reports that compare
		// equal get the same hash.
		return ((a == null ? 0 : a.hashCode ())
			  + (b == null ? 0 : b.hashCode ()));
	}
}
