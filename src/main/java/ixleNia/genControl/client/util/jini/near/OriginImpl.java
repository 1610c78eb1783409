/*
 * Turns each received RobletLogEntry into a line such as "FAR: roblet-srv-[14:03:07.250] entry"
 * and passes it to the local Log. The line is built every time but written only while logging is
 * on.
 */
package ixleNia.genControl.client.util.jini.near;

import ixleNia.genControl.base.jini.Log;
import ixleNia.genControl.client.util.jini.far.RobletLogEntry;

public class OriginImpl implements Origin
{
	private final Log mf_rLog;
	private final String mf_strRoblet;
	
	OriginImpl(Log rLog, String strRoblet)
	{
		mf_rLog = rLog;
		mf_strRoblet = strRoblet;
	}
	
	/**
	 * Declares no IOException, narrowing the interface method.
	 */
	public void log(RobletLogEntry rRobletLogEntry)
	{
		StringBuffer rStringBuffer = new StringBuffer();
		
		rStringBuffer.append(/*s*/"FAR: ");
		rStringBuffer.append(/*s*/"roblet-");
		rStringBuffer.append(/*o*/mf_strRoblet);
		rStringBuffer.append(/*s*/" ");
		rStringBuffer.append(/*o*/rRobletLogEntry);
		
		if(mf_rLog.log)
		{
			mf_rLog.log(OriginImpl.this, rStringBuffer);
		}
	}
}
