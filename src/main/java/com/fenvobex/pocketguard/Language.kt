package com.fenvobex.pocketguard

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList

/**
 * In-app language selection through the platform locale manager, per app,
 * without touching the system locale. Nothing here changes behavior when
 * unsupported.
 */
object Language {
    /** The OS has an in-app language list (Android 13+). */
    val supported get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /** Language of a deliberate in-app language choice; null = follow system. */
    fun current(context: Context): String? {
        if (!supported) return null
        val locales = context.getSystemService(LocaleManager::class.java).applicationLocales
        // Only the first locale's language code is returned and any region is dropped, so "pt-BR"
        // yields "pt".
        return if (locales.isEmpty) null else locales.get(0).language
    }

    /** Sets the in-app language; null follows the system language again. */
    fun set(context: Context, tag: String?) {
        if (!supported) return
        // An empty list clears the per-app override, so the system language applies again.
        context.getSystemService(LocaleManager::class.java).applicationLocales =
            if (tag == null) LocaleList.getEmptyLocaleList()
            else LocaleList.forLanguageTags(tag)
    }
}
