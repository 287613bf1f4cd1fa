/*
 * Holds two sets of ad identifiers as mutable strings on a singleton: UNIT_ID_ names and S_ID_
 * values whose suffixes mirror them. Because they are var, any code can reassign them at runtime,
 * and every later reader sees the new value.
 */
package com.solmetro.fit.topon

object AdUnitId {

    var UNIT_ID_HWY_NEWUSER_INTER = "hwy_newuser_inter"
    var UNIT_ID_UNIT_UNDER_INTER = "unit_under_inter"
    var UNIT_ID_UNIT_UNDER_NATIVE = "unit_under_native"

    var UNIT_ID_HWY_HIGH_VALUE_TOP = "hwy_high_value_top"
    var UNIT_ID_HWY_HIGH_VALUE_HIGH = "hwy_high_value_high"
    var UNIT_ID_HWY_HIGH_VALUE_MEDIUM = "hwy_high_value_medium"
    var UNIT_ID_HWY_HIGH_VALUE_REW = "hwy_high_value_rew" //激励

    var S_ID_HWY_NEWUSER_INTER = "YOUR_PLACEMENT_ID_NEWUSER_INTER"
    var S_ID_UNIT_UNDER_INTER = "YOUR_PLACEMENT_ID_UNDER_INTER"
    var S_ID_UNIT_UNDER_NATIVE = "YOUR_PLACEMENT_ID_UNDER_NATIVE"

    var S_ID_HWY_HIGH_VALUE_TOP = "YOUR_PLACEMENT_ID_HIGH_VALUE_TOP"
    var S_ID_HWY_HIGH_VALUE_HIGH = "YOUR_PLACEMENT_ID_HIGH_VALUE_HIGH"
    var S_ID_UNIT_ID_HWY_HIGH_VALUE_MEDIUM = "YOUR_PLACEMENT_ID_HIGH_VALUE_MEDIUM"
    var S_ID_UNIT_ID_HWY_HIGH_VALUE_REW = "YOUR_PLACEMENT_ID_HIGH_VALUE_REW" //激励
}
