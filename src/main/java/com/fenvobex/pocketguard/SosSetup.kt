/*
 * Reports whether the SOS keys' accessibility service is switched on, and whether the system may
 * be keeping it blocked. It also opens the system accessibility page where the user turns the
 * service on. Each call is a stateless read or launch against the Context it is given, so callers
 * can repeat them in any order, for example again after the user comes back from settings.
 */
package com.fenvobex.pocketguard

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.provider.Settings

/**
 * The state and settings page of the SOS keys' accessibility service.
 */
object SosSetup {
    /** Whether [SosKeysService] is among the enabled accessibility services. */
    fun keysEnabled(context: Context): Boolean {
        // Equality compares both package and class, so only an entry naming exactly this service
        // counts.
        val ours = ComponentName(context, SosKeysService::class.java)
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        // The setting holds colon-separated flattened component names; an entry that fails to
        // parse unflattens to null and so never matches.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == ours }
    }

    /**
     * From Android 13, an app installed from a file rather than a store keeps its
     * accessibility services blocked until "allow restricted settings" in App info.
     */
    fun restricted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        // Any exception from the lookup becomes null and therefore "not restricted".
        val source = runCatching {
            context.packageManager.getInstallSourceInfo(context.packageName).packageSource
        }.getOrNull() ?: return false
        return source == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE ||
            source == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE
    }

    fun openSettings(context: Context) {
        // If no activity can take the intent, the failure is swallowed and nothing happens;
        // NEW_TASK lets a non-Activity context start it.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
