package com.fenvobex.pocketguard

import android.hardware.Sensor
import android.hardware.SensorManager
import kotlin.math.abs

/** Pure sensor-value classification. */
object Detection {

    /** a proximity reading counts as covered; < 5 cm / sensor max */
    fun isNear(sensor: Sensor, value: Float): Boolean {
        val max = sensor.maximumRange
        // The threshold is 5 cm capped at the sensor's range. For example, max 1 means near below
        // 1, and max 0 means near below 5.
        val near = if (max > 0) minOf(max, 5f) else 5f
        return value < near
    }

    /** acceleration magnitude without gravity: linear accel as is, raw minus standard gravity */
    fun motion(values: FloatArray, linear: Boolean): Float {
        val mag = Math.sqrt((values[0] * values[0] + values[1] * values[1] + values[2] * values[2]).toDouble()).toFloat()
        // A raw sensor at rest reads about 9.81, giving about 0. The abs makes free fall (0 → 9.8)
        // count as motion too.
        return if (linear) mag else abs(mag - SensorManager.STANDARD_GRAVITY)
    }
}
