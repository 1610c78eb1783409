/*
 * Copies one frame of a stack trace into a serializable record and links it to the report for its
 * caller. Following the caller links walks the stack from the innermost frame outward. The text
 * uses the usual Java frame layout. Equality and the hash both follow the whole caller chain.
 */
package ixleNia.genControl.unit.log;

import java.io.Serializable;

public class StackTraceElementReport
	implements Serializable
{
	public final String                filename;
	public final int                   linenumber;
	public final String                classname;
	public final String                methodname;
	public final boolean               nativemethod;
	public final StackTraceElementReport     caller;

	public StackTraceElementReport (StackTraceElement          ste,
									StackTraceElementReport caller)
	{
		this.filename     = ste.getFileName     ();
		this.linenumber   = ste.getLineNumber   ();
		this.classname    = ste.getClassName    ();
		this.methodname   = ste.getMethodName   ();
		this.nativemethod = ste.isNativeMethod  ();
		this.caller       = caller;
	}

	// --------------------------------------------------

	public String toString ()
	{
		if (nativemethod)
		{
			return (classname + '.' + methodname + "(Native Method)");
		}
		if (filename == null)
		{
			return (classname + '.' + methodname + "(Unknown Source)");
		}
		if (linenumber < 0)
		{
			return (classname + '.' + methodname + '(' + filename          + ')');
		}
		return     (classname + '.' + methodname + '(' + filename + ':' + linenumber + ')');
	}

	// --------------------------------------------------

	public boolean equals (Object o)
	{
		if (!(o instanceof StackTraceElementReport))
		{
			return false;
		}

		StackTraceElementReport o1 = (StackTraceElementReport)o;

		// filename

		if (filename == null && o1.filename != null)
		{
			return false;
		}
		if (filename != null && !filename.equals (o1.filename))
		{
			return false;
		}

		// linenumber

		if (linenumber < 0 && o1.linenumber >= 0)
		{
			return false;
		}
		if (linenumber >= 0 && linenumber != o1.linenumber)
		{
			return false;
		}

		// classname

		if (!classname.equals (o1.classname))
		{
			return false;
		}

		// methodname

		if (!methodname.equals (o1.methodname))
		{
			return false;
		}

		// nativemethod

		if (nativemethod != o1.nativemethod)
		{
			return false;
		}

		// caller

		if (caller == null && o1.caller != null)
		{
			return false;
		}
		// Comparing callers recurses down the chain, so two reports are equal only if every
		// remaining frame matches.
		if (caller != null && !caller.equals (o1.caller))
		{
			return false;
		}

		return true;
	}

	public int hashCode ()
	{
		// A negative line number always contributes -1, which matches how equals treats negative
		// numbers. The caller's hash makes the sum cover the whole chain.
		return ((filename     == null ? 0 : filename.hashCode ())
			  + (linenumber   <  0    ? -1 : linenumber)
			  + (classname             .hashCode ())
			  + (methodname            .hashCode ())
			  + (nativemethod ? 1 : 0)
			  + (caller       == null ? 0 : caller.hashCode ()));
	}
}
