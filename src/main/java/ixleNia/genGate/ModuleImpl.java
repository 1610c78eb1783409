/*
 * Module entry point that reads the listen port and the target from system properties. It builds a
 * ProtocolGroup that listens, publishes to directories and tunnels each client to the target.
 * moduleInit must succeed before moduleDone, which shuts the group down. The roblet hooks do
 * nothing, and getUnit offers no unit. A product banner is printed on init and by main.
 */
package ixleNia.genGate;

import ixleNia.genControl.Server;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.modules.Module2;
import ixleNia.genControl.modules.ModuleContext;
import ixleNia.genControl.modules.RobletHandle;

import org.roblet.Unit;
import org.roblet.Version;

public class ModuleImpl implements Module2 {

	private Logger m_rLogger;
	private ProtocolGroup m_rProtocolGroup;

	/**
	 * Always prints the banner to standard output. When a module is given, it also writes the
	 * banner to the version log category; main passes null, so only the printout happens.
	 */
	private static final void outOrigin(ModuleImpl rModule) {
		String strName = Version.mfs_strProduct;
		String strCopyright = "Copyright (C) 2001-2015  vendor.example, Max Mustermann";
		String strUrlProduct = "http://vendor.example";
		String strMore = "Vertreter-Modul";
		{
			System.out.println("\n" + strName + "\n" + strCopyright + "\n" + strUrlProduct + "\n" + strMore + "\n");
			System.out.flush();
		}
		if (rModule == null) {
			return;
		}
		if (rModule.m_rLogger.version) {
			rModule.m_rLogger.version(rModule,strName);
			rModule.m_rLogger.version(rModule,strCopyright);
			rModule.m_rLogger.version(rModule,strUrlProduct);
			rModule.m_rLogger.version(rModule,strMore);
		}
	}

	public static void main(String[] s) {
		outOrigin(null);
	}

	public void moduleInit(ModuleContext context) throws Exception {
		// Created first because outOrigin and every later log call read its flags.
		m_rLogger = new Logger(context.getLogger());
		outOrigin(this);
		if (m_rLogger.module) {
			m_rLogger.module(this,"moduleInit() - begin");
		}
		int iServerPort;
		{
			String strProperty = "ixleNia.genGate.port";
			String strServerPort = System.getProperty(strProperty);
			if (strServerPort == null) {
				throw new Exception("Missing property '" + strProperty + "'");
			}
			try {
				// Only 1 to 65535 is accepted; '0', '70000' and 'abc' all end as the wrapped
				// NumberFormatException.
				iServerPort = Integer.parseInt(strServerPort);
				if (iServerPort <= 0) {
					throw new NumberFormatException(strServerPort);
				}
				if (iServerPort > 65535) {
					throw new NumberFormatException(strServerPort);
				}
			} catch (NumberFormatException e) {
				throw new Exception("Invalid integer value in property '" + strProperty + "'",e);
			}
		}
		int iTargetPort;
		String strTarget_server;
		{
			String strProperty = "ixleNia.genGate.target";
			String strTarget = System.getProperty(strProperty);
			if (strTarget == null) {
				throw new Exception("Missing property '" + strProperty + "'");
			}
			// The value splits at the first colon, so 'gate.local:2001' gives server gate.local
			// and port 2001. A value without a colon keeps the whole string as the server and uses
			// the platform default port.
			final int posPort = strTarget.indexOf(':');
			if (posPort == -1) {
				iTargetPort = Server.mfs_iDefaultPort;
				strTarget_server = strTarget;
			}
			else {
				try {
					String strPort = strTarget.substring(posPort + 1);
					iTargetPort = Integer.parseInt(strPort);
					if (iTargetPort <= 0) {
						throw new NumberFormatException(strPort);
					}
					if (iTargetPort > 65535) {
						throw new NumberFormatException(strPort);
					}
				} catch (NumberFormatException e) {
					throw new Exception("Port is not a valid integer in property '" + strProperty + "'",e);
				}
				strTarget_server = strTarget.substring(0, posPort);
			}
			// Catches values such as ':2001', whose server part before the colon is empty.
			if (strTarget_server.length() == 0) {
				throw new Exception("Invalid empty server name in property '" + strProperty + "'");
			}
		}
		String strName = "server";
		// Caps the priority of every thread in the new group at the normal level.
		int iMaxPriority = Thread.NORM_PRIORITY;
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		// The constructor binds the server socket and starts the listener, so an IOException from
		// it fails module init.
		m_rProtocolGroup = new ProtocolGroup(group,strName,iMaxPriority,m_rLogger,iServerPort,strTarget_server,iTargetPort,new Client());
		if (m_rLogger.module) {
			m_rLogger.module(this,"moduleInit() - end");
		}
	}

	public void robletInit(RobletHandle rRobletHandle) {
	}

	public void moduleDone() {
		if (m_rLogger.module) {
			m_rLogger.module(this,"moduleDone() - begin");
		}
		// Unpublishes the services and closes the listener and client sockets. m_rProtocolGroup is
		// only set if moduleInit got this far.
		m_rProtocolGroup._ProtocolGroup();
		if (m_rLogger.module) {
			m_rLogger.module(this,"moduleDone() - end");
		}
	}

	public void robletDone(RobletHandle rRobletHandle) {
	}

	public Unit getUnit(Class rUnitClass, RobletHandle from) {
		return null;
	}
}
