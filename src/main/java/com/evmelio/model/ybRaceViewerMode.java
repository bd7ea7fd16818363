/*
 * Kinds of event the race viewer can be set to display.
 */
package com.evmelio.model;

public enum ybRaceViewerMode {
	VM_ROWING_OCEAN,
    VM_YACHT_OFFSHORE,
    VM_ADVENTURE,
    VM_CAR,
	VM_GENERIC,
	VM_AIR_BALLOON,
	VM_KOTH
}
