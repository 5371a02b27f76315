/*
 * Robolectric tests for the SOS alarm, run on a guard service that GuardServiceRig arms. Each test
 * raises an SOS from one entry point and then moves the looper clock with idle(). It then reads
 * the outcome from four places: the phase and trigger in GuardState, the shadow SmsManager's last
 * multipart text, the activities that were started, and the detection log. GuardTest's @Before
 * pauses frames and installs an SMS service, and its @After stops the service and calls
 * TestPhone.close, so process-wide state one test sets is put back before the next.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.KeyEvent
import com.android.internal.telephony.ISms
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** An armed guard service on a phone that can text, as the SOS tests need it. */
abstract class GuardTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own rig.
     */
    protected val rig = GuardServiceRig()
    protected val app = rig.app

    protected fun idle(ms: Long) = rig.idle(ms)

    protected fun arm(): GuardService = rig.arm()

    protected fun stop() {
        // Disarms first, then destroys and drops the controller. A second call, such as the one
        // from @After after a test's own stop(), finds a null controller and skips the destroy.
        GuardService.disarm(app)
        rig.controller?.destroy()
        rig.controller = null
        idle(100)
    }

    // Frames wait for the clock: the screens' endless animations would otherwise keep idle() busy.
    // Robolectric's phone has no SMS service behind SmsManager ("Sms is not supported"): give it one.
    @Before fun phone() {
        ShadowChoreographer.setPaused(true)
        // createNullProxy gives an ISms whose methods do nothing and return null or zero.
        ReflectionHelpers.setStaticField(TelephonyManager::class.java, "sISms", ReflectionHelpers.createNullProxy(ISms::class.java))
    }

    @After fun disarm() {
        // stop() runs before TestPhone.close, so the service is gone before close() destroys the
        // opened activities and drains the main looper.
        stop()
        TestPhone.close()
    }

    /** Contacts C0, C1... with these numbers (and addresses c0@example.com... with [emails]), approved. */
    protected fun approve(vararg phones: String, emails: Boolean = false) {
        EmergencyContacts.setOwnerName(app, "Rina")
        // Contact i is named C$i in argument order, so the "C0" in the countdown test is the first
        // number given.
        EmergencyContacts.save(app, phones.mapIndexed { i, p -> EmergencyContact("C$i", p, if (emails) "c$i@example.com" else "") })
        EmergencyContacts.approve(app)
    }

    /**
     * A siren from another trigger, like the airplane-mode one below, is in SIREN without being an
     * SOS, so both values are checked.
     */
    protected fun sos() = GuardState.phase.value == Phase.SIREN && GuardState.alarmTrigger.value == Trigger.SOS

    /**
     * The shadow keeps the app's last multipart send until it is cleared, which lets the tests
     * prove that nothing new went out.
     */
    protected fun sms() = shadowOf(app.getSystemService(SmsManager::class.java))

    protected fun s(id: Int, vararg args: Any): String = app.getString(id, *args)
}

/** J8: the SOS from each entry point, its siren, speech and the texts to the approved contacts. */
@RunWith(RobolectricTestRunner::class)
class SosTest : GuardTest() {
    private fun alarmScreen(): ComposeScreen {
        val screen = ComposeScreen()
        TestPhone.open(AlarmActivity::class.java)
        // Idled once so the first composition has run before a test looks for text or taps.
        screen.idle()
        return screen
    }

    @Config(qualifiers = "h1000dp") // Home's SOS card on screen
    @Test fun everyEntryPointRaisesTheSos() {
        Prefs.setOnboarded(app, true)
        // Home's SOS card
        arm()
        val home = ComposeScreen()
        TestPhone.open()
        home.idle()
        home.tap(s(R.string.home_sos))
        assertTrue(sos())
        stop()

        // the status notification's SOS action
        val guard = arm()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notifications.STATUS_ID)
        val action = n.actions.single { it.title == s(R.string.action_sos) }
        // The PendingIntent is not fired: its saved Intent goes straight to the running service's
        // onStartCommand, as the system would deliver it.
        guard.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
        assertTrue(sos())
        stop()

        // the alarm screen's button, during another alarm
        arm()
        // With the keyguard locked, airplane mode on raises a siren that is not an SOS, as the two
        // asserts check; the alarm screen's button then turns it into one.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true))
        idle(100)
        assertEquals(Phase.SIREN, GuardState.phase.value)
        assertFalse(sos())
        alarmScreen().tap(s(R.string.alarm_need_help))
        assertTrue(sos())
        stop()

        // the SOS keys: 5 volume presses within 3 s, only while armed
        val keys = Robolectric.buildService(SosKeysService::class.java).create().get()
        // Each press is a fresh volume-down key-down stamped with the current uptime, followed by
        // 500 ms, so five presses span 2 s. In press(4), idle(3000), press(4), the fourth press is
        // at 1.5 s and the fifth at 5 s, 3.5 s apart, so five presses never fall within 3 s.
        fun press(n: Int) = repeat(n) {
            val t = SystemClock.uptimeMillis()
            keys.onKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0))
            idle(500)
        }
        press(5)
        assertEquals(Phase.OFF, GuardState.phase.value)
        arm()
        press(4)
        idle(3000)
        press(4)
        assertFalse(sos())
        // Lets the eight earlier presses age out of the window, so the next five are judged on the
        // setting alone.
        idle(3000)
        Prefs.setSosButtons(app, false)
        press(5)
        assertFalse(sos())
        Prefs.setSosButtons(app, true)
        press(5)
        assertTrue(sos())
    }

    @Test fun alertTextsEveryApprovedContactAndRetriesAFailedSms() {
        approve("+1 555 0100 11", "017-1234-5678")
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        arm()
        GuardService.requestSos("test")
        // The alert waits out a countdown: at 4 s nothing is sent, and by 5.5 s both texts are
        // out.
        idle(4000)
        assertNull(sms().lastSentMultipartTextMessageParams)
        idle(1500)
        // By then the alarm stream has been raised from 3 to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        val text = s(R.string.alert_text_no_location, "Rina", Prefs.sosAlertTime(app))
        // The whole detection log is the failure message, so a miss shows what the service did.
        assertTrue(DetectionLog.asText(), DetectionLog.snapshot().any { it.text == "SOS alerts: SMS sent to 2 of 2" })
        val last = sms().lastSentMultipartTextMessageParams
        // The last send is to the second contact, with the dashes stripped. The first number,
        // spaces stripped, is checked in the false-alarm test.
        assertEquals("01712345678", last.destinationAddress)
        assertEquals(text, last.parts.joinToString(""))

        // the network refuses the second: it goes again 30 s later
        last.sentIntents.forEach { it.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null) }
        sms().clearLastSentMultipartTextMessageParams()
        // Nothing at 29 s and a resend by 30.5 s pins the retry at 30 s after the failure, with
        // the same number and text.
        idle(29_000)
        assertNull(sms().lastSentMultipartTextMessageParams)
        idle(1500)
        assertEquals("01712345678", sms().lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals(text, sms().lastSentMultipartTextMessageParams.parts.joinToString(""))

        // stopped long after the send: no false alarm
        sms().clearLastSentMultipartTextMessageParams()
        // This stop comes about 36 s after the SOS (4 + 1.5 + 29 + 1.5); the assert shows no
        // false-alarm text follows.
        GuardService.ownerStopSos()
        idle(100)
        assertNull(sms().lastSentMultipartTextMessageParams)
    }

    @Test fun stoppingWithin15sTextsTheFalseAlarmToThoseReached() {
        approve("+1 555 0100 11", "017-1234-5678")
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        arm()
        GuardService.requestSos("test")
        idle(5500)
        // At 5.5 s the last send is the second contact's. Failing it with RESULT_ERROR_NO_SERVICE
        // leaves only the first contact reached, and the false-alarm text below goes to that first
        // number.
        sms().lastSentMultipartTextMessageParams.sentIntents.forEach {
            it.send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        }
        idle(100)
        GuardService.ownerStopSos()
        idle(100)
        assertFalse(sos())
        val falseAlarm = sms().lastSentMultipartTextMessageParams
        assertEquals("+1555010011", falseAlarm.destinationAddress)
        assertEquals(s(R.string.alert_text_false, "Rina"), falseAlarm.parts.joinToString(""))
        // the false alarm is still retried after the stop
        falseAlarm.sentIntents.forEach { it.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null) }
        sms().clearLastSentMultipartTextMessageParams()
        // 31 s covers the 30 s retry delay, and the retry carries the same false-alarm text.
        idle(31_000)
        assertEquals(s(R.string.alert_text_false, "Rina"), sms().lastSentMultipartTextMessageParams.parts.joinToString(""))
    }

    @Test fun cancelledCountdownSendsNothing() {
        approve("+1 555 0100 11")
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        arm()
        GuardService.requestSos("test")
        idle(300)
        val screen = alarmScreen()
        // At 300 ms the countdown names the first contact and shows 5; the screen's texts are the
        // failure message.
        assertTrue(screen.texts().toString(), screen.shows(s(R.string.alert_countdown, "C0", 5)))
        screen.tap(s(R.string.alert_cancel))
        // 6 s after the cancel, no text has gone out and no alert is pending, yet the siren stays
        // an SOS.
        idle(6000)
        assertNull(sms().lastSentMultipartTextMessageParams)
        assertNull(GuardState.alert.value)
        assertTrue(sos())
    }

    /**
     * No SEND_SMS grant here, so SmsManager sends nothing and the alarm screen's hand-off buttons
     * carry the text instead.
     */
    @Test fun withoutSmsPermissionTheTextGoesToTheSmsAppOrAChat() {
        approve("+1 555 0100 11", "017-1234-5678")
        arm()
        GuardService.requestSos("test")
        idle(5500)
        val text = s(R.string.alert_text_no_location, "Rina", Prefs.sosAlertTime(app))
        val screen = alarmScreen()
        screen.tap(s(R.string.alert_send_sms))
        val smsApp = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, smsApp.action)
        // The smsto: URI lists every approved number, comma-separated, with spaces and dashes
        // removed.
        assertEquals("smsto:+1555010011,01712345678", smsApp.data.toString())
        assertEquals(text, smsApp.getStringExtra("sms_body"))
        screen.tap(s(R.string.alert_whatsapp))
        val chat = shadowOf(app).nextStartedActivity
        // The chat hand-off targets one app package and carries the text in EXTRA_TEXT.
        assertEquals("com.whatsapp", chat.`package`)
        assertEquals(text, chat.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(sms().lastSentMultipartTextMessageParams)
    }

    /** An alert sent before a restart still leaves its text for the SMS app. */
    @Test fun aResumedSentAlertStillGoesToTheSmsApp() {
        approve("+1 555 0100 11")
        rig.keyguard.setIsDeviceSecure(true)
        // These prefs stand for a process that stopped mid-alert: armed, an SOS alarm, and a saved
        // alert stage whose time is 10:30. rig.start(null) starts the service with a null intent,
        // as the system passes when it restarts a killed service.
        Prefs.setArmed(app, true)
        Prefs.setAlarmSos(app, true)
        Prefs.setSosAlertStage(app, 3, "10:30")
        rig.start(null)
        assertTrue(sos())
        val screen = alarmScreen()
        // nextStartedActivity pops a queue, so earlier starts are cleared to make the SMS app the
        // next one.
        shadowOf(app).clearNextStartedActivities()
        screen.tap(s(R.string.alert_send_sms))
        // The time in the text is the 10:30 saved with the stage, not a time taken now.
        assertEquals(s(R.string.alert_text_no_location, "Rina", "10:30"), shadowOf(app).nextStartedActivity?.getStringExtra("sms_body"))
    }

    @Test fun testModeMarksTheTextsAndKeepsTheSirenQuiet() {
        approve("+1 555 0100 11")
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        Prefs.setTestMode(app, true)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        arm()
        GuardService.requestSos("test")
        idle(5500)
        // In test mode the alarm stream ends at 2 rather than being raised from 5, the speech
        // still plays, and the text is prefixed with "[TEST] ".
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(s(R.string.sos_speech), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        val text = sms().lastSentMultipartTextMessageParams.parts.joinToString("")
        assertEquals("[TEST] " + s(R.string.alert_text_no_location, "Rina", Prefs.sosAlertTime(app)), text)
    }

    @Test fun followUpsAreThrottled() {
        val plan = AlertPlan(0)
        // Before any onSent, even a far position gives no follow-up.
        assertFalse(plan.shouldUpdate(10, 1.0, 1.0))
        // Only this onSent call is made, at 5 s with 23.8, 90.4, so every check below follows this
        // one send.
        plan.onSent(5_000, 23.8, 90.4)
        // too soon, or not far enough
        assertFalse(plan.shouldUpdate(200_000, 23.9, 90.4))
        assertFalse(plan.shouldUpdate(400_000, 23.8005, 90.4))
        assertTrue(plan.shouldUpdate(400_000, 23.81, 90.4))
        assertTrue(plan.shouldUpdate(800_000, 23.82, 90.4))
        assertTrue(plan.shouldUpdate(1_200_000, 23.83, 90.4))
        // A 0.1° move at 1600 s gives false, so a large move alone does not make a follow-up due
        // this late.
        assertFalse(plan.shouldUpdate(1_600_000, 23.9, 90.4))
        // sent without a position: the first follow-up goes at once
        val blind = AlertPlan(0).apply { onSent(5_000, null, null) }
        assertTrue(blind.shouldUpdate(6_000, 23.8, 90.4))
        assertFalse(blind.shouldUpdate(7_000, 24.8, 90.4))
    }
}
