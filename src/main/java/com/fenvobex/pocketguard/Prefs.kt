package com.fenvobex.pocketguard

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager

/**
 * Everything PocketGuard remembers, in one place.
 *
 * Stored in device-protected storage so it can be read before the first
 * unlock after a reboot. Once the user has unlocked, prefs written to
 * credential-encrypted storage are moved over once.
 */
object Prefs {
    private const val NAME = "pocket_guard"
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private const val TEST_MODE_MS = 60 * 60 * 1000L

    /**
     * Stored by name, so renaming a constant makes saved values read back as UNTESTED.
     */
    enum class LockCheck { UNTESTED, PASSED, FAILED }

    /**
     * Set only after an unlock has been seen, so the move from credential-encrypted storage is
     * tried at most once per process, even when it fails.
     */
    @Volatile private var migrated = false

    private fun prefs(context: Context): SharedPreferences {
        val deviceContext = context.createDeviceProtectedStorageContext()
        // Credential-encrypted prefs can't be read before the first unlock, so until then the
        // device-protected file is returned without moving anything.
        if (!migrated && context.getSystemService(UserManager::class.java).isUserUnlocked) {
            // Set before the move, so a failed move is not retried in this process.
            migrated = true
            try {
                deviceContext.moveSharedPreferencesFrom(context, NAME)
            } catch (_: Exception) {
                // migration is best-effort
            }
        }
        return deviceContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    private fun get(context: Context, key: String, default: Boolean) = prefs(context).getBoolean(key, default)
    /**
     * apply() updates memory at once but writes to disk in the background.
     */
    private fun put(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    /**
     * Defaults to 5. No range is enforced on read or write.
     */
    fun graceSeconds(context: Context) = prefs(context).getInt("grace_seconds", 5)
    fun setGraceSeconds(context: Context, v: Int) = prefs(context).edit().putInt("grace_seconds", v).apply()

    /** True while test mode is on; it lapses an hour after being switched on. */
    fun testMode(context: Context): Boolean {
        val p = prefs(context)
        // Both the flag and the deadline must hold. A stored deadline of 0 always reads as off,
        // and once the hour has passed this reads false while "test_mode" may still be true.
        return get(context, "test_mode", false) &&
            System.currentTimeMillis() < p.getLong("test_mode_until", 0L)
    }
    /**
     * Flag and deadline go in one edit so they always change together. Switching off zeroes the
     * deadline.
     */
    fun setTestMode(context: Context, v: Boolean) = prefs(context).edit()
        .putBoolean("test_mode", v)
        .putLong("test_mode_until", if (v) System.currentTimeMillis() + TEST_MODE_MS else 0L)
        .apply()

    fun armed(context: Context) = get(context, "armed", false)

    /** Was the guard armed automatically (auto-arm), not by a person tapping Arm? */
    fun autoArmed(context: Context) = get(context, "auto_armed", false)
    fun setAutoArmed(context: Context, v: Boolean) = put(context, "auto_armed", v)
    fun setArmed(context: Context, v: Boolean) = put(context, "armed", v)

    /** Alarm currently sounding. */
    fun alarmActive(context: Context) = get(context, "alarm_active", false)
    fun setAlarmActive(context: Context, v: Boolean) = put(context, "alarm_active", v)

    /** Alarm is in SOS mode. */
    fun alarmSos(context: Context) = get(context, "alarm_sos", false)
    fun setAlarmSos(context: Context, v: Boolean) = put(context, "alarm_sos", v)

    const val SOS_AVAILABLE = true

    /** Stages of the SOS-button alert flow. */
    const val SOS_ALERT_NONE = 0
    const val SOS_ALERT_COUNTING = 1
    const val SOS_ALERT_CANCELLED = 2
    const val SOS_ALERT_SENT = 3
    fun sosAlertStage(context: Context) = prefs(context).getInt("sos_alert_stage", SOS_ALERT_NONE)

    /** Time at which the current stage was entered; empty when unset. */
    fun sosAlertTime(context: Context) = prefs(context).getString("sos_alert_time", "") ?: ""

    /**
     * Time defaults to "", so changing the stage without a time clears the old one.
     */
    fun setSosAlertStage(context: Context, stage: Int, time: String = "") =
        prefs(context).edit().putInt("sos_alert_stage", stage).putString("sos_alert_time", time).apply()

    /** The stored SOS incident, or null when none is stored. */
    fun sosIncident(context: Context) = prefs(context).getString("sos_incident_id", null)?.let { id ->
        prefs(context).getString("sos_incident_token", null)?.let { token ->
            Backend.Incident(id, token)
        }
    }

    /**
     * A null string removes the key, so passing null clears both id and token.
     */
    fun setSosIncident(context: Context, incident: Backend.Incident?) =
        prefs(context).edit()
            .putString("sos_incident_id", incident?.id)
            .putString("sos_incident_token", incident?.viewerToken)
            .apply()

    /** Whether unlocking the phone stops a sounding alarm. On by default. */
    fun alarmUnlockStops(context: Context) = get(context, "alarm_unlock_stops", true)
    fun setAlarmUnlockStops(context: Context, v: Boolean) = put(context, "alarm_unlock_stops", v)

    /** Saved alarm volume; stored as -1 (read as null) when none is saved. */
    fun savedAlarmVolume(context: Context): Int? =
        prefs(context).getInt("saved_alarm_volume", -1).takeIf { it >= 0 }

    /**
     * Any negative value is stored as-is and reads back as null (setting -3 gives null). 0 is kept
     * as a real volume.
     */
    fun setSavedAlarmVolume(context: Context, v: Int?) =
        prefs(context).edit().putInt("saved_alarm_volume", v ?: -1).apply()

    /** Auto-arm time trigger in epoch millis. 0 = none pending. */
    fun autoArmUntil(context: Context) = prefs(context).getLong("auto_arm_until", 0L)
    fun setAutoArmUntil(context: Context, v: Long) = prefs(context).edit().putLong("auto_arm_until", v).apply()

    /**
     * Arming schedule. The schedule itself is a JSON document (see [ArmScheduler]);
     * these are the pieces around it: the master switch, where it currently stands,
     * and the pause override.
     */
    fun scheduleOn(context: Context) = get(context, "schedule_on", false)
    fun setScheduleOn(context: Context, v: Boolean) = put(context, "schedule_on", v)

    fun scheduleJson(context: Context): String? = prefs(context).getString("schedule", null)
    fun setScheduleJson(context: Context, v: String) = prefs(context).edit().putString("schedule", v).apply()

    /** Epoch millis up to which the schedule is paused. 0 = running. */
    fun schedulePausedUntil(context: Context) = prefs(context).getLong("schedule_paused_until", 0L)
    fun setSchedulePausedUntil(context: Context, v: Long) =
        prefs(context).edit().putLong("schedule_paused_until", v).apply()

    /** Whether the schedule's current state is armed. */
    fun scheduleArmed(context: Context) = get(context, "schedule_armed", false)
    fun setScheduleArmed(context: Context, v: Boolean) = put(context, "schedule_armed", v)

    /** Airplane-mode tamper alarm. On by default. */
    fun airplaneAlarm(context: Context) = get(context, "tamper_alarm", true)
    /**
     * The key stays "tamper_alarm" despite the function name. Changing it would drop saved
     * choices.
     */
    fun setAirplaneAlarm(context: Context, v: Boolean) = put(context, "tamper_alarm", v)

    /** Stored result of the phone-lock check; UNTESTED when nothing valid is stored. */
    fun lockCheck(context: Context) =
        prefs(context).getString("lock_check", null)
            ?.let { runCatching { LockCheck.valueOf(it) }.getOrNull() }
            ?: LockCheck.UNTESTED
    fun setLockCheck(context: Context, v: LockCheck) =
        prefs(context).edit().putString("lock_check", v.name).apply()

    /** Charger-unplug alarm. On by default. */
    fun chargerAlarm(context: Context) = get(context, "charger_alarm", true)
    fun setChargerAlarm(context: Context, v: Boolean) = put(context, "charger_alarm", v)

    /** Earbuds alarm. Off by default. */
    fun earbudsAlarm(context: Context) = get(context, "earbuds_alarm", false)
    fun setEarbudsAlarm(context: Context, v: Boolean) = put(context, "earbuds_alarm", v)

    /** Auto-arm on earbuds. Off by default. */
    fun autoArmEarbuds(context: Context) = get(context, "auto_arm_earbuds", false)
    fun setAutoArmEarbuds(context: Context, v: Boolean) = put(context, "auto_arm_earbuds", v)

    /** Auto-arm in transit. Off by default. */
    fun autoArmTransit(context: Context) = get(context, "auto_arm_transit", false)
    fun setAutoArmTransit(context: Context, v: Boolean) = put(context, "auto_arm_transit", v)

    /** Table guard. On by default. */
    fun tableGuard(context: Context) = get(context, "table_guard", true)
    fun setTableGuard(context: Context, v: Boolean) = put(context, "table_guard", v)

    /** SOS buttons. On by default. */
    fun sosButtons(context: Context) = get(context, "sos_buttons", true)
    fun setSosButtons(context: Context, v: Boolean) = put(context, "sos_buttons", v)

    fun intruderPhotos(context: Context) = get(context, "intruder_photos", true)
    fun setIntruderPhotos(context: Context, v: Boolean) = put(context, "intruder_photos", v)
    fun liveLocation(context: Context) = get(context, "live_location", true)
    fun setLiveLocation(context: Context, v: Boolean) = put(context, "live_location", v)
    fun onboarded(context: Context) = get(context, "onboarded", false)

    /** Whether the autostart settings have already been opened once. */
    fun autostartOpened(context: Context) = get(context, "autostart_opened", false)
    /**
     * Only ever sets true. Nothing here clears it.
     */
    fun setAutostartOpened(context: Context) = put(context, "autostart_opened", true)
    fun setOnboarded(context: Context, v: Boolean) = put(context, "onboarded", v)

    /** Trusted devices. */
    fun trustedDevices(context: Context): Set<String> =
        prefs(context).getStringSet("trusted_devices", emptySet())?.toSet() ?: emptySet()
    fun setTrustedDevices(context: Context, v: Set<String>) =
        prefs(context).edit().putStringSet("trusted_devices", v).apply()
}
