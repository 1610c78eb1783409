package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

/**
 * What every thread of one transport shares: the logger, the thread group and priority, and the
 * prefix of the threads' names.
 */
public class TransportContext {
	public final Logger mf_rLogger;
	public final ThreadGroup mf_rThreadGroup;
	public final int mf_iPriority;
	public final String mf_strPrefix;

	public TransportContext(Logger rLogger, ThreadGroup rThreadGroup, int iPriority, String strServer) {
		mf_rLogger = rLogger;
		mf_rThreadGroup = rThreadGroup;
		mf_iPriority = iPriority;
		mf_strPrefix = "client-transport(" + strServer + ")";
	}
}
