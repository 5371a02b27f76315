/*
 * Snapshots what the system currently grants the app into a plain value, one boolean per setup
 * item plus the stored lock-check choice, and pairs it with checklist rows and with the settings
 * pages that fix each item. read queries the system services on every call and caches nothing, so
 * calling it again after a settings change sees the new state. SetupActions opens those pages, and
 * any page that fails to start falls back to the app details page.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * What the system grants the guard, read fresh on every [read].
 */
data class SetupStatus(
    val proximity: Boolean,
    val notifications: Boolean,
    val battery: Boolean,
    val fullScreen: Boolean,
    val secureLock: Boolean,
    val lockCheck: Prefs.LockCheck,
    val doNotDisturb: Boolean,
    val bluetoothPermission: Boolean,
    val activityPermission: Boolean,
) {
    companion object {
        /**
         * Items that don't exist before a given API level count as granted there, so the checklist
         * only asks for what the running version enforces.
         */
        fun read(context: Context): SetupStatus {
            val nm = context.getSystemService(NotificationManager::class.java)
            fun granted(p: String) = context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
            // proximity only reports whether the device has a proximity sensor at all;
            // canUseFullScreenIntent exists from API 34, and Bluetooth connect and activity
            // recognition became runtime permissions in API 31 and 29.
            return SetupStatus(
                proximity = context.getSystemService(SensorManager::class.java)
                    ?.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null,
                // From API 33 posting needs the permission; every channel must be on as well.
                notifications = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS)) &&
                    NotificationManagerCompat.from(context).areNotificationsEnabled() &&
                    nm.notificationChannels.none { it.importance == NotificationManager.IMPORTANCE_NONE },
                battery = context.getSystemService(PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(context.packageName),
                fullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent(),
                secureLock = context.getSystemService(KeyguardManager::class.java).isDeviceSecure,
                lockCheck = Prefs.lockCheck(context),
                doNotDisturb = nm.isNotificationPolicyAccessGranted,
                bluetoothPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_CONNECT),
                activityPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACTIVITY_RECOGNITION),
            )
        }
    }
}

/** One row of the setup checklist; [title] and [why] are string resources. */
data class SetupStep(
    val id: String,
    val icon: Int,
    val title: Int,
    val why: Int,
    val required: Boolean,
    val done: Boolean,
)

/**
 * Opens the system settings page behind each setup step. A page that
 * can't be opened falls back to the app's details page.
 */
object SetupActions {
    private fun open(context: Context, intent: Intent) {
        // Any exception, such as ActivityNotFoundException on a device without the page, sends the
        // user to the app details page instead.
        try {
            // NEW_TASK lets this start an activity from a context that isn't an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            openAppSettings(context)
        }
    }

    /**
     * Builds the package URI that per-app settings intents take as their data.
     */
    private fun pkg(context: Context) = Uri.fromParts("package", context.packageName, null)

    fun notifications(context: Context) = open(
        context,
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
    )

    /**
     * This action asks the user in a system dialog to exempt this one app, rather than listing
     * every app.
     */
    fun battery(context: Context) =
        open(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg(context)))

    /**
     * The per-app full-screen page exists only from API 34; read treats full screen as granted
     * below that, so the fallback just opens details.
     */
    fun fullScreen(context: Context) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            open(context, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg(context)))
        } else {
            openAppSettings(context)
        }

    /** The security page holds the screen lock and its lock-after timeout. */
    fun secureLock(context: Context) = open(context, Intent(Settings.ACTION_SECURITY_SETTINGS))

    /**
     * This page lists every app with Do Not Disturb access and takes no package.
     */
    fun doNotDisturb(context: Context) =
        open(context, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))

    /** No standard page exists for autostart; the app's details page is the nearest. */
    fun autostart(context: Context) = openAppSettings(context)
}
