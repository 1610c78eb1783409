/*
 * Logs data on behalf of one roblet: null is dropped, and other data is passed either as is or as
 * its toString result. InstanceChecker decides which, given the roblet's class loader and a fresh
 * identity-based set, so objects are told apart by reference.
 */
package ixleNia.genControl.base.log;

import ixleNia.genControl.Logger;
import ixleNia.genControl.unit.log.Logger2;
import ixleNia.genControl.unit.log.future.InstanceChecker;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;

import org.roblet.Roblet;

public class Logger2Impl implements Logger2 {

	private final Logger mf_rLogger;
	private final Roblet mf_rRoblet;
	
	public Logger2Impl(Logger rLogger, Roblet rRoblet) {
		mf_rLogger=rLogger;
		mf_rRoblet=rRoblet;
	}

	public void log(Serializable rData) {
	    if (rData==null) return;
	    if (InstanceChecker.check(0, mf_rRoblet.getClass().getClassLoader(), Collections.newSetFromMap(new IdentityHashMap<Object,Boolean>()), rData, rData.getClass(), true)) {
	        mf_rLogger.logRoblet(mf_rRoblet,rData);
	    } else {
	        mf_rLogger.logRoblet(mf_rRoblet,rData.toString());	        
	    }
	}

}
