package com.fenvobex.pocketguard

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

object Audio {
    /** Whether a headset or headphones output is connected. Phone speaker / earpiece don't count. */
    fun headsetConnected(audio: AudioManager): Boolean {
        // Output types counted as a headset. TYPE_BLE_HEADSET only exists from Android 12, so it
        // is added conditionally.
        val wanted = mutableSetOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_USB_HEADSET
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted += AudioDeviceInfo.TYPE_BLE_HEADSET
        }
        // Any connected output of these types counts, whether or not audio is routed to it.
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in wanted }
    }

    /**
     * Whether a call is active with its audio going to the earpiece. Before Android 12 this is
     * guessed from the absence of a headset and of the speakerphone.
     */
    fun callAtEar(audio: AudioManager): Boolean {
        val mode = audio.mode
        // MODE_IN_COMMUNICATION covers calls made through apps, not only the phone line.
        val inCall = mode == AudioManager.MODE_IN_CALL ||
            mode == AudioManager.MODE_IN_COMMUNICATION
        if (!inCall) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A null communication device counts as not at the ear.
            audio.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        } else {
            @Suppress("DEPRECATION")
            !headsetConnected(audio) && !audio.isSpeakerphoneOn
        }
    }
}
