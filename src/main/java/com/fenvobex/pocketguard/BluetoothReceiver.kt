package com.fenvobex.pocketguard

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat

// ACL_CONNECTED fires for ANY Bluetooth device (phone, watch...), so the
// receiver must filter to listening hardware, or to the devices the user
// marked as trusted in settings.
class BluetoothReceiver : BroadcastReceiver() {

    @Suppress("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothDevice.ACTION_ACL_CONNECTED) return
        if (!Prefs.autoArmEarbuds(context)) return
        // A connect while the guard is in any phase other than OFF is ignored, so an already armed
        // guard never gets a second prompt.
        if (GuardState.phase.value != Phase.OFF) return

        val device = IntentCompat.getParcelableExtra(
            intent,
            BluetoothDevice.EXTRA_DEVICE,
            BluetoothDevice::class.java
        ) ?: return

        // Only bonded devices can prompt. A connection from an unpaired device stays silent even
        // if it is a headset.
        if (isPaired(device) && counts(context, device)) {
            // ask the user instead of arming on our own
            Notifications.showArmPrompt(context, R.string.notify_arm_earbuds)
        }
    }

    @Suppress("MissingPermission")
    private fun isPaired(device: BluetoothDevice): Boolean = try {
        device.bondState == BluetoothDevice.BOND_BONDED
    } catch (e: SecurityException) {
        // A missing Bluetooth permission makes the device count as unpaired, so the receiver drops
        // the event instead of crashing.
        false
    }

    companion object {
        // Wearables always count; audio/video devices only for headset-like
        // minor classes, since majorDeviceClass alone is too broad.
        @Suppress("MissingPermission")
        fun isListeningDevice(device: BluetoothDevice): Boolean = try {
            // A device that reports no class is never a listening device.
            device.bluetoothClass?.let { cls ->
                if (cls.majorDeviceClass == BluetoothClass.Device.Major.WEARABLE) true
                else
                    cls.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO &&
                        cls.deviceClass in setOf(
                        BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES,
                        BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET,
                        BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,
                        BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED
                    )
            } ?: false
        } catch (e: SecurityException) {
            false
        }

        @Suppress("MissingPermission")
        fun counts(context: Context, device: BluetoothDevice): Boolean {
            val trusted = Prefs.trustedDevices(context)
            // A non-empty trusted list replaces the class filter entirely: a trusted phone counts,
            // an untrusted headset does not.
            return if (trusted.isEmpty()) isListeningDevice(device)
            else try {
                device.address in trusted
            } catch (e: SecurityException) {
                false
            }
        }

        /** (name, address) of paired listening hardware, for the settings picker */
        @Suppress("MissingPermission")
        fun pairedDevices(context: Context): List<Pair<String, String>> = try {
            // With no BluetoothManager or adapter, the chain ends in null and the picker gets an
            // empty list.
            context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices
                ?.filter(::isListeningDevice)
                ?.map { (it.name ?: it.address) to it.address }
                ?.sortedBy { it.first.lowercase() }
                ?: emptyList()
        } catch (e: SecurityException) {
            emptyList()
        }
    }
}
