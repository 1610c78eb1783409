package ixleNia.genControl.client;

/**
 * Where the client library's Logger writes: one line per call, with the category (null for the
 * Logger's own notes), the object that logs and what it says.
 */
public interface Log {
	public void log(String strMode, Object rSender, Object rWhat);
}
