/*
 * Converts a Throwable into a serializable tree. It stores the class name, the message, a report
 * for the cause built recursively, and the stack trace as a chain of StackTraceElementReport
 * objects linked by caller. printStackTrace prints the report in the usual layout: a header, one
 * "at" line for each frame, and then the cause.
 */
package ixleNia.genControl.unit.log;

import java.io.PrintStream;
import java.io.Serializable;

public class ThrowableReport
	implements Serializable
{
	public final String                    type;
	public final String                    message;
	public final ThrowableReport           cause;
	public final StackTraceElementReport   stacktrace;

	public ThrowableReport (Throwable throwable)
	{
		type    = throwable.getClass                ().getName ();
		message = throwable.getMessage              ();
		Throwable rCause = throwable.getCause ();
		// The cause is converted recursively, giving one report for each level of the cause chain.
		cause   = ((rCause != null) ? (new ThrowableReport (rCause)) : null);

		StackTraceElement []      ast       = throwable.getStackTrace ();
		StackTraceElementReport   stecaller = null;
		StackTraceElementReport   ste       = null;

		// The loop walks the frames from last to first, so each new frame takes the previous one
		// as its caller. For frames f0, f1 and f2: f2 has no caller, f1 points to f2, and f0
		// points to f1. The stored trace ends up as f0, or null when the trace is empty.
		for (int i = ast.length - 1;
				 i >= 0;
			   --i)
		{
			ste = new StackTraceElementReport (ast [i], stecaller);
			stecaller = ste;
		}
		stacktrace = ste;
	}

	// --------------------------------------------------

	public String toString ()
	{
		// Without a message, only the type name is printed, with no trailing colon.
		if (message == null)
		{
			return     (type);
		}
		return         (type + ": " + message);
	}

	// --------------------------------------------------

	public boolean equals (Object o)
	{
		if (!(o instanceof ThrowableReport))
		{
			return false;
		}

		ThrowableReport o1 = (ThrowableReport)o;

		// type

		if (!type.equals (o1.type))
		{
			return false;
		}

		// message

		if (message == null && o1.message != null)
		{
			return false;
		}
		if (message != null && !message.equals (o1.message))
		{
			return false;
		}

		// cause

		if (cause == null && o1.cause != null)
		{
			return false;
		}
		if (cause != null && !cause.equals (o1.cause))
		{
			return false;
		}

		// stacktrace

		if (stacktrace == null && o1.stacktrace != null)
		{
			return false;
		}
		if (stacktrace != null && !stacktrace.equals (o1.stacktrace))
		{
			return false;
		}
 
		return true;
	}

	// --------------------------------------------------

	public int hashCode ()
	{
		return (type.hashCode ()
			  + (message    == null ? 0 : message.hashCode ())
			  + (cause      == null ? 0 : cause.hashCode ())
			  + (stacktrace == null ? 0 : stacktrace.hashCode ()));
	}

	// --------------------------------------------------

	public void printStackTrace (PrintStream ps)
	{
		ps.println (this.toString ());

		// The loop follows caller links from the top frame down and prints each frame through its
		// own toString.
		for (StackTraceElementReport ste = stacktrace;
			 ste != null;
			 ste = ste.caller)
		{
			ps.println ("\tat " + ste);
		}
		if (cause != null)
		{
			// The cause is printed after this report's frames, prefixed with "Caused by: ", and
			// its own cause follows in the same way.
			ps.print   ("Caused by: ");
			cause.printStackTrace (ps);
		}
	}
}
