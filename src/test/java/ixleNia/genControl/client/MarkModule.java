package ixleNia.genControl.client;

import ixleNia.genControl.modules.Module2;
import ixleNia.genControl.modules.ModuleContext;
import ixleNia.genControl.modules.RobletHandle;

import java.io.Serializable;

import org.roblet.Roblet;
import org.roblet.Robot;
import org.roblet.Unit;

/**
 * A module for tests that offers the unit Mark, which other servers lack; MarkRoblet tells whether
 * the server it runs on has it.
 */
public class MarkModule implements Module2 {
	public interface Mark extends Unit {
	}

	public static class MarkRoblet implements Roblet, Serializable {
		public Object execute(Robot robot) {
			return Boolean.valueOf(robot.getUnit(Mark.class) != null);
		}
	}

	public void moduleInit(ModuleContext context) {
	}

	public void moduleDone() {
	}

	public void robletInit(RobletHandle robletHandle) {
	}

	public void robletDone(RobletHandle robletHandle) {
	}

	public Unit getUnit(Class clazz, RobletHandle robletHandle) {
		return clazz == Mark.class ? new Mark() {} : null;
	}
}
