/*
 * Holds one reminder's id, type and text as a Serializable value.
 */
package com.solmetro.fit.clock

import java.io.Serializable

data class AlarmClockInfo(val clockId: Int, val clockType: Int, val body: String) : Serializable
