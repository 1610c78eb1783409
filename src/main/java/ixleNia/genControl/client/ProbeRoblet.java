package ixleNia.genControl.client;

import java.io.Serializable;

import org.roblet.Roblet;
import org.roblet.Robot;

/**
 * Asks the server's robot for units. Each row of the array is one choice of units; the server is
 * good (TRUE) when it has every unit of at least one row.
 */
public class ProbeRoblet implements Roblet, Serializable {
	private final Class<?>[][] mf_aaClass;

	ProbeRoblet(Class<?>[][] aaClass) {
		mf_aaClass = aaClass;
	}

	public Object execute(Robot robot) {
		for (Class<?>[] aClass : mf_aaClass) {
			boolean bAll = true;
			for (Class<?> clazz : aClass) {
				bAll = bAll && robot.getUnit(clazz) != null;
			}
			if (bAll) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
