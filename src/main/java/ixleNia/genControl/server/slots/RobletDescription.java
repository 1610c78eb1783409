package ixleNia.genControl.server.slots;

import org.roblet.Roblet;

/**
 * A roblet to run and the slot to run it in.
 */
public class RobletDescription {
    final int                   mf_iSlot;
    final Roblet                mf_rRoblet;
    final String                mf_strName;

    public RobletDescription (int iSlot, Roblet rRoblet) {
        mf_iSlot = iSlot;
        mf_rRoblet = rRoblet;
        mf_strName = (rRoblet == null) ? "null" : rRoblet.getClass ().getName ();
    }

    public String           toString () {
        return mf_strName + "@" + mf_iSlot;
    }
}
