/*
 * The stages a reading can fall into; stageOf returns only the first four.
 */
package com.taltalia.everyday.body;

public enum RangeStage {
    RANGE_STAGE_LOW,
    RANGE_STAGE_NORMAL,
    RANGE_STAGE_HIGH,
    RANGE_STAGE_VERY_HIGH,
    RANGE_STAGE_NO_NAME
}
