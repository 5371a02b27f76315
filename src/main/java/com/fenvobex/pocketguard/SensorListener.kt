/*
 * Copies sensor events into three Compose states, chosen by sensor type, so composables reading
 * them recompose on each reading. Events from any other sensor type are ignored, and accuracy
 * changes are dropped.
 */
package com.fenvobex.pocketguard

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

class SensorListener(
    private val proximity: MutableState<Pair<Boolean, Float>?>,
    private val light: MutableState<Int?>,
    private val motion: MutableFloatState,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // The raw reading is stored beside the near flag, so both the distance and
            // Detection.isNear's verdict can be shown.
            Sensor.TYPE_PROXIMITY -> proximity.value = Detection.isNear(event.sensor, event.values[0]) to event.values[0]
            // roundToInt rounds halves up, so 12.5 lux becomes 13.
            Sensor.TYPE_LIGHT -> light.value = event.values[0].roundToInt()
            // The flag tells Detection.motion whether the values come from linear acceleration or
            // from the raw accelerometer.
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION ->
                motion.floatValue = Detection.motion(event.values, event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION)
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
