/*
 * One-shot thread named "<roblet>-directory" that sets the server name on the robot's directory
 * unit once and then ends.
 */
package ixleNia.genControl.client.util.jini.far;

import org.roblet.directory.unit.Directory4ServerUnit;

class DirectoryThread
extends Thread
{

	DirectoryThread(
		String strName,
		Logger rLogger,
		String strServerName,
		Directory4ServerUnit directory4ServerUnit
	) {
		super(strName + "-directory");
		this.mf_rLogger = rLogger;
		this.mf_strServerName = strServerName;
		this.mf_rDirectory4ServerUnit = directory4ServerUnit;
	}
	private final Logger mf_rLogger;
	private final String mf_strServerName;
	private final Directory4ServerUnit mf_rDirectory4ServerUnit;

	@Override
	public void run() {
		if (mf_rLogger.log) mf_rLogger.log(this, "TRY");	
		try {

			if (mf_rLogger.log) mf_rLogger.log(this, "Setting server name '" + mf_strServerName + "'");	
			
			mf_rDirectory4ServerUnit.setName(mf_strServerName);
			
		}
		catch (Exception exception) {
			if (mf_rLogger.log) mf_rLogger.log(this, exception);	
			// Wraps the failure, after logging it if logging is on, so this thread ends with the
			// cause attached.
			throw new RuntimeException("End roblet due to exception",exception);
		}
		finally {
			if (mf_rLogger.log) mf_rLogger.log(this, "FINALLY");	
		}
	}

}
