/*
 * Unregisters the listener from its SensorManager when the owning DisposableEffect is disposed.
 */
package com.fenvobex.pocketguard

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class SensorDisposer(
    private val sensorManager: SensorManager,
    private val listener: SensorListener,
) : DisposableEffectResult {
    override fun dispose() = sensorManager.unregisterListener(listener)
}
