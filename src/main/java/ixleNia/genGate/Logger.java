/*
 * Wraps the platform logger with per-category switches that are read once from the system property
 * ixleNia.genGate.log. Callers test a public flag such as server or tunnel before calling the
 * method of the same name. That method forwards the message with the category name as a string,
 * while log forwards it with a null category.
 */
package ixleNia.genGate;

import java.io.Serializable;

public class Logger {

	public boolean connect;
	public boolean directories;//Slots directories like Jini Lookup
	public boolean module;
	public boolean server;
	public boolean tunnel;
	public boolean version;

	private final ixleNia.genControl.modules.Logger mf_rLogger;

	public void log(Object rTag, Serializable rMsg) {
		mf_rLogger.log(null,rTag,rMsg);
	}

	public void connect(Object rTag, Serializable rMsg) {
		mf_rLogger.log("connect",rTag,rMsg);
	}

	public void directories(Object rTag, Serializable rMsg) {
		mf_rLogger.log("directories",rTag,rMsg);
	}

	public void module(Object rTag, Serializable rMsg) {
		mf_rLogger.log("module",rTag,rMsg);
	}

	public void server(Object rTag, Serializable rMsg) {
		mf_rLogger.log("server",rTag,rMsg);
	}

	public void tunnel(Object rTag, Serializable rMsg) {
		mf_rLogger.log("tunnel",rTag,rMsg);
	}

	public void version(Object rTag, Serializable rMsg) {
		mf_rLogger.log("version",rTag,rMsg);
	}

	Logger(ixleNia.genControl.modules.Logger rLogger) {
		this.mf_rLogger = rLogger;
		// Each flag is on if its word appears anywhere in the value; for example, 'server,tunnel'
		// turns on server and tunnel only. Without the property, all flags stay false.
		String strLog = System.getProperty("ixleNia.genGate.log");
		// Always written, since log checks no flag; it shows null when the property is absent.
		log(this,"Logging with '" + strLog + "'");
		if (strLog != null) {
			this.connect = contains(strLog,"connect");
			this.directories = contains(strLog,"directories");
			this.module = contains(strLog,"module");
			this.server = contains(strLog,"server");
			this.tunnel = contains(strLog,"tunnel");
			this.version = contains(strLog,"version");
		}
	}

	private boolean contains(String strLog, String strFeature) {
		return(strLog.indexOf(strFeature) != -1);
	}
}
