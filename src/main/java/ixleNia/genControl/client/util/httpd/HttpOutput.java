package ixleNia.genControl.client.util.httpd;

import ixleNia.genControl.client.util.Logger;

/**
 * Where the HTTP server reports: hints (details), explanations (each request) and information
 * (failures), each under its own flag of the client Logger.
 */
public class HttpOutput
{
	public HttpOutput(Logger logger)
	{
		this.mf_rLogger = logger;
	}

	public void hint(Object sender, String what)
	{
		if (this.mf_rLogger.httpdHint)
			this.mf_rLogger.httpdHint(sender, what);
	}

	public void explain(Object sender, String what)
	{
		if (this.mf_rLogger.httpdExplain)
			this.mf_rLogger.httpdExplain(sender, what);
	}

	public void inform(Object sender, String what)
	{
		if (this.mf_rLogger.httpdInform)
			this.mf_rLogger.httpdInform(sender, what);
	}

	private final Logger mf_rLogger;
}
