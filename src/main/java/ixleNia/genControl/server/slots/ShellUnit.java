package ixleNia.genControl.server.slots;

import ixleNia.genControl.modules.Slot;
import ixleNia.genControl.modules.Use;

import org.roblet.Unit;

/**
 * The old modules' units for a slot: handed out per slot and reset when the slot ends.
 */
interface ShellUnit {
    Unit                    getUnit (Class rClass, Use rUse, Slot rSlot);
    void                    resetUnit (Unit rUnit);
}
