/*
 * Serializable record of one log event, sent to the origin as is. Public final fields let
 * LogThread rebuild it with a string payload when sending fails with NotSerializableException.
 */
package ixleNia.genControl.client.util.jini.far;

import ixleNia.genControl.unit.log.ObjectInfo;
import ixleNia.genControl.unit.log.ThreadInfo2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RobletLogEntry
implements Serializable
{

	public RobletLogEntry(
		Date rDate,
		ThreadInfo2 rThreadInfo2,
		String strPart,
		ObjectInfo rObjectInfo_instance,
		Serializable rSerializable
	) {
		this.mf_rDate = rDate;
		this.mf_rThreadInfo2 = rThreadInfo2;
		this.mf_strPart = strPart;
		this.mf_rObjectInfo_instance = rObjectInfo_instance;
		this.mf_rSerializable = rSerializable;
	}
	public final Date mf_rDate;
	public final ThreadInfo2 mf_rThreadInfo2;
	public final String mf_strPart;
	public final ObjectInfo mf_rObjectInfo_instance;
	/**
	 * Holds any Serializable, but its contents may still fail to serialize. That is the case
	 * LogThread handles.
	 */
	public final Serializable mf_rSerializable;

	/**
	 * SimpleDateFormat is not thread-safe, so toString locks it around format.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("{");
		// Time of day only, e.g. 14:03:07.042. The date is not shown. The formatter is shared by
		// all entries.
		synchronized (sdf) {
			sb.append(sdf.format(mf_rDate));
		}
		sb.append("} ");
		
		// Throws NullPointerException if the thread info is null; the other fields print as
		// "null", e.g. "<null>" when no job thread was given.
		sb.append(mf_rThreadInfo2.name);
		sb.append(" <");
		sb.append(mf_strPart);
		sb.append("> ");
		sb.append(mf_rObjectInfo_instance);
		sb.append(" -> ");
		sb.append(mf_rSerializable);

		return sb.toString();
	}
}
