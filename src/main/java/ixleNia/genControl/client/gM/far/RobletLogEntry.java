/*
 * Serializable record of one log call, built by Logger and sent by LogThread to the client's
 * Origin; its fields are public final so that LogThread can copy an entry with different data.
 */
package ixleNia.genControl.client.gM.far;

import ixleNia.genControl.unit.log.ObjectInfo;
import ixleNia.genControl.unit.log.ThreadInfo2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RobletLogEntry
	implements Serializable
{

	//#############################################################################################

	public RobletLogEntry (
		final Date xf_rDate,
		final ThreadInfo2 xf_rThreadInfo2,
		final String xf_strPart,
		final ObjectInfo xf_rObjectInfo_instance,
		final Serializable xf_rSerializable
		)
	{
		mf_rDate = xf_rDate;
		mf_rThreadInfo2 = xf_rThreadInfo2;
		mf_strPart = xf_strPart;
		mf_rObjectInfo_instance = xf_rObjectInfo_instance;
		mf_rSerializable = xf_rSerializable;
	}
	public final Date mf_rDate;
	public final ThreadInfo2 mf_rThreadInfo2;
	public final String mf_strPart;
	public final ObjectInfo mf_rObjectInfo_instance;
	public final Serializable mf_rSerializable;

	//#############################################################################################

	public String toString ()
	{
		final StringBuffer sf_rStringBuffer = new StringBuffer ();
		// The time in braces is followed by the thread name, the part in angle brackets, the
		// object info and the data after an arrow; a null part, info or data is written as "null".
		sf_rStringBuffer.append ("{");
		// Time of day only, for example "14:03:07.125". The formatter is shared by all entries.
		synchronized (sdf)
		{
			sf_rStringBuffer.append (sdf.format (mf_rDate));
		}
		sf_rStringBuffer.append ("} ");
		sf_rStringBuffer.append (mf_rThreadInfo2.name);
		sf_rStringBuffer.append (" <");
		sf_rStringBuffer.append (mf_strPart);
		sf_rStringBuffer.append ("> ");
		sf_rStringBuffer.append (mf_rObjectInfo_instance);
		sf_rStringBuffer.append (" -> ");
		sf_rStringBuffer.append (mf_rSerializable);
		return sf_rStringBuffer.toString ();
	}

	/**
	 * SimpleDateFormat keeps formatting state and is not thread-safe, hence the lock in toString.
	 * Being static, it is not serialized and formats in the default time zone of the JVM that
	 * prints the entry.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss.SSS");

}
