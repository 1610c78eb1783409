package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.unit.Remotes;

/**
 * The Remotes unit: a roblet offers objects that its client may call through Slot.obtainProxy.
 */
class RemotesImpl implements Remotes {
    private final Logger        mf_rLogger;
    private final Use           mf_rUse;
    private final RemotesSet    mf_rRemotesSet;

    RemotesImpl (Logger rLogger, Use rUse, RemotesSet rRemotesSet) {
        mf_rLogger = rLogger;
        mf_rUse = rUse;
        mf_rRemotesSet = rRemotesSet;
    }

    /**
     * Nothing offered stays callable after the slot ended.
     */
    void _RemotesImpl () {
        mf_rRemotesSet.clear ();
    }

    public void             offer (Object oImpl) {
        mf_rUse.raise ();
        try {
            mf_rRemotesSet.add (oImpl);
        }
        finally {
            mf_rUse.lower ();
        }
    }

    public void             revoke (Object oImpl) {
        mf_rUse.raise ();
        try {
            mf_rRemotesSet.remove (oImpl);
        }
        finally {
            mf_rUse.lower ();
        }
    }
}
