/*
 * Keeps one SlotInputStream per client slot id, created on request and looked up later; both
 * methods lock this object.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.util.HashMap;

class InputStreamMap {

private final Logger mf_rLogger;

InputStreamMap(
		final Logger logger
		) {
	mf_rLogger=logger;
	if (mf_rLogger.stream) mf_rLogger.memorize(mf_rHashMap_slot_SlotInputStream);
	if (mf_rLogger.stream) mf_rLogger.memorize(this);
	}

private final HashMap<Integer,SlotInputStream> mf_rHashMap_slot_SlotInputStream=new HashMap<Integer,SlotInputStream>();

synchronized SlotInputStream createSlotInputStream(
		int iClientSlotId
		) {
	// Each call makes a new stream; one already mapped to the same slot id is replaced in the map.
	SlotInputStream sis=new SlotInputStream(mf_rLogger);
	Integer integer=new Integer(iClientSlotId);
	if (mf_rLogger.stream) mf_rLogger.memorize(integer);
	mf_rHashMap_slot_SlotInputStream.put(integer,sis);
	return sis;
	}

synchronized SlotInputStream getSlotInputStream(
		int iClientSlotId
		) {
	Integer key = new Integer(iClientSlotId);
	if (mf_rLogger.stream) mf_rLogger.memorize(key);
	// Returns null for a slot id that was never created.
	return mf_rHashMap_slot_SlotInputStream.get(key);
	}

}
