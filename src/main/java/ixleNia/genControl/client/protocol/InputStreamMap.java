/*
 * Creates the per-slot SlotInputStream together with its own WriteRelay and records it under the
 * slot number, so that getWriteRelay can later find the relay for that slot. Only a weak reference
 * is stored, so the map does not keep a stream alive; once the stream has been collected,
 * getWriteRelay returns null. Both methods synchronize on the instance.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Maps slot IDs to weakly referenced SlotInputStream objects, each
 * with its own WriteRelay.
 */
class InputStreamMap
{
private final Logger mf_rLogger;

InputStreamMap (Logger rLogger)
    {
    mf_rLogger = rLogger;
    }

/**
 * Streams with no further references can be garbage-collected.
 */
private final HashMap<Integer,WeakReference<SlotInputStream>> 
   mf_rHashMap_slot_2_WeakReference_SlotInputStream =
   new HashMap<Integer,WeakReference<SlotInputStream>>();

synchronized SlotInputStream createSlotInputStream (int iSlot, 
                                                    Transport rTransport)
    {
    final WriteRelay rWriteRelay = new WriteRelay (mf_rLogger);

    final SlotInputStream rIStream = new SlotInputStream (mf_rLogger, rTransport, rWriteRelay);

    Integer rSlot = new Integer (iSlot);
    // Creating a stream for a slot already in the map replaces the earlier entry.
    mf_rHashMap_slot_2_WeakReference_SlotInputStream.put 
       (rSlot, new WeakReference<SlotInputStream> (rIStream));

    return rIStream;
    }

synchronized WriteRelay getWriteRelay (int iSlot)
    {
    Integer rSlot = new Integer (iSlot);

    WeakReference<SlotInputStream> rWeakReference =
       mf_rHashMap_slot_2_WeakReference_SlotInputStream.get (rSlot);

    // get() yields null once the stream has been garbage-collected.
    SlotInputStream rSlotInputStream = rWeakReference.get();

    final WriteRelay rWriteRelay;

    if (rSlotInputStream != null)
        rWriteRelay = rSlotInputStream.mf_rWriteRelay;
    else
        rWriteRelay = null;

    return rWriteRelay;
    }

} // end class InputStreamMap
