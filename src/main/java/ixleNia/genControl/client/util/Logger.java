/*
 * Wraps a Log and holds one public boolean per logging category, each switched on by the system
 * property ixleNia.genControl.client.log. Each category method forwards its category name, sender
 * and message to the Log unchanged; it does not test its own flag itself.
 */
package ixleNia.genControl.client.util;

import ixleNia.genControl.client.Log;

public class Logger
{
	public Logger(Log log)
	{
		this.mf_rLog = log;
		// With a null Log, or with no property set, every flag stays false and the constructor
		// logs nothing.
		if (log == null)
			return;
		String propertyString = System.getProperty("ixleNia.genControl.client.log");
		if (propertyString == null)
			return;
		// Matching is by substring, so the property may list names with any separator; for
		// example, 'call,link' turns on call and link and leaves the rest false.
		this.base = this.contains(propertyString, "base");
		this.call = this.contains(propertyString, "call");
		this.confirm = this.contains(propertyString, "confirm");
		this.clientConnection = this.contains(propertyString, "clientConnection");
		this.connect = this.contains(propertyString, "connect");
		this.directories = this.contains(propertyString, "directories");
		this.httpdInform = this.contains(propertyString, "httpdInform");
		this.httpdExplain = this.contains(propertyString, "httpdExplain");
		this.httpdHint = this.contains(propertyString, "httpdHint");
		this.link = this.contains(propertyString, "link");
		this.load = this.contains(propertyString, "load");
		this.queues = this.contains(propertyString, "queues");
		this.sieve = this.contains(propertyString, "sieve");
		this.stream = this.contains(propertyString, "stream");
		this.transport = this.contains(propertyString, "transport");
		this.tube = this.contains(propertyString, "tube");
		// Sent with a null mode, which the three-argument log passes on to Log as is.
		this.log(this, "Client logging enabled with settings '" + propertyString + "'");
	}

	public void base(Object sender, Object what)
	{
		this.log("base", sender, what);
	}

	public void call(Object sender, Object what)
	{
		this.log("call", sender, what);
	}

	public void confirm(Object sender, Object what)
	{
		this.log("confirm", sender, what);
	}

	public void clientConnection(Object sender, Object what)
	{
		this.log("clientConnection", sender, what);
	}

	public void connect(Object sender, Object what)
	{
		this.log("connect", sender, what);
	}

	public void directories(Object sender, Object what)
	{
		this.log("directories", sender, what);
	}

	public void httpdInform(Object sender, Object what)
	{
		this.log("httpdInform", sender, what);
	}

	public void httpdExplain(Object sender, Object what)
	{
		this.log("httpdExplain", sender, what);
	}

	public void httpdHint(Object sender, Object what)
	{
		this.log("httpdHint", sender, what);
	}

	public void link(Object sender, Object what)
	{
		this.log("link", sender, what);
	}

	public void load(Object sender, Object what)
	{
		this.log("load", sender, what);
	}

	public void queues(Object sender, Object what)
	{
		this.log("queues", sender, what);
	}

	public void sieve(Object sender, Object what)
	{
		this.log("sieve", sender, what);
	}

	public void stream(Object sender, Object what)
	{
		this.log("stream", sender, what);
	}

	public void transport(Object sender, Object what)
	{
		this.log("transport", sender, what);
	}

	public void tube(Object sender, Object what)
	{
		this.log("tube", sender, what);
	}

	/**
	 * Entries that belong to no category go through here with mode null.
	 */
	private void log(Object sender, Object what)
	{
		this.log(null, sender, what);
	}

	private void log(String mode, Object sender, Object what)
	{
		this.mf_rLog.log(mode, sender, what);
	}

	/**
	 * indexOf is case-sensitive, so 'Call' does not match 'call'.
	 */
	private boolean contains(String str, String what)
	{
		return str.indexOf(what) != -1;
	}

	public boolean base, call, confirm, clientConnection, connect, directories,
				   httpdInform, httpdExplain, httpdHint, link, load, queues, sieve, stream, transport, tube;
	private final Log mf_rLog;
}
