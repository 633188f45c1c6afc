package com.zalnobex.ibeacon;

/**
 * Proximity of a ranged beacon; the ordinal is the "_range" value sent to Unity.
 */
public enum BeaconRange {
    /**
     * Order matters: the ordinal is what Unity receives as _range, so reordering changes every
     * reported range.
     */
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR
}
