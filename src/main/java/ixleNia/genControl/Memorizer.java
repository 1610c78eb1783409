/*
 * Tracks selected objects until the garbage collector reclaims them, and logs each construction
 * and reclamation through the Logger with a running count of live objects. add registers a phantom
 * reference on a queue. The thread's run loop takes references from that queue as their objects
 * are reclaimed. For example, two adds followed by one reclamation log {1}, {2}, then {1}
 * finalized. Interrupting the thread ends the loop.
 */
package ixleNia.genControl;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.HashSet;

public class Memorizer extends Thread {

public interface Out {
	void println(Object object);
}


Memorizer(Logger logger, Out out) {
	super("Memorizer");
	// The reclamation events are logged at maximum priority.
	super.setPriority(MAX_PRIORITY);
	this.logger = logger;
	printer = out;
	referenceQueue = new ReferenceQueue<Object>();
	references = new HashSet<MemorizerReference>();
	count = 0;
}


void _Memorizer() {
	interrupt();
}

synchronized void add(Object object) {
	if (object == null) return;
	MemorizerReference reference = new MemorizerReference(object, referenceQueue);
	// The phantom reference must stay reachable through this set, or it may itself be collected
	// and never enqueued.
	references.add(reference);
	++count;
	logger.memorize(null, "{" + count + "}" + " constructed " + reference);
}

synchronized void list() {
	for (MemorizerReference reference : references) {
		printer.println(reference);
	}
}

public void run() {
	logger.memorize(this, "BEGIN");
	try {
		for (;;) {
			// Blocks until a tracked object is reclaimed; an interrupt ends the loop through the
			// catch below.
			MemorizerReference reference = (MemorizerReference)referenceQueue.remove();
			// Shares the monitor with add and list, so the set and count stay consistent.
			synchronized(this) {
				references.remove(reference);
				--count;
				logger.memorize(null, "{" + count + "}" + " finalized " + reference);
			}
		}
	} catch (InterruptedException e) {
	} finally {
		logger.memorize(this, "END");
	}
}


private static class MemorizerReference extends PhantomReference<Object> {
	MemorizerReference(Object object, ReferenceQueue<? super Object> queue) {
		super(object, queue);

		// the referent is unreachable later, so its description is built now
		String className;
		int hashCode;
		if (object instanceof Class<?>) {
			className = ((Class<?>)object).getName();
			hashCode = 0;
		} else {
			className = object.getClass().getName();
			hashCode = System.identityHashCode(object);
		}
		// For a Class object the identity reads "name@0".
		String identity = className + "@" + Integer.toHexString(hashCode);
		
		String description = object.toString();
		this.text = identity + " (" + description + ")";
	}
	
	public String toString() {
		return text;
	}
	
	private final String text;
}


private final Logger logger;
private final Out printer;

private final ReferenceQueue<Object> referenceQueue;
private final HashSet<MemorizerReference> references;
private int count;

}
