package com.fenvobex.pocketguard

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.Date

/**
 * Texts the approved emergency contacts when an SOS fires, after a countdown that can still be
 * cancelled, and then keeps them updated with the location.
 *
 * SMS goes out silently when the permission is held; otherwise the text is left on the card
 * for the SMS app. The live link, when the backend is on, is shared through [LiveShare].
 */
class SosAlerts(
    private val context: Context,
    private val log: (String) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val location = LocationServices.getFusedLocationProviderClient(context)
    private var plan: AlertPlan? = null
    private var contacts: List<EmergencyContact> = emptyList()
    private var fixToken: CancellationTokenSource? = null
    private var lastFix: Location? = null
    private var live: LiveShare? = null
    private var alertTime: String = ""

    // True when the alert went out before the live link was ready, so the link follows on its own.
    private var linkOwed: Boolean = false

    /** True once the alert was handed to the user (e.g. the SMS app), so stop() sends no false alarm. */
    var handedOver = false
        private set

    /** The text waiting for the SMS app, set only when SMS can't be sent silently. Test marked. */
    var pendingText: String? = null
        private set

    /** The alert text as last built. Test marked. */
    var lastText: String? = null
        private set

    /** The false-alarm text, which may still be retried after the plan is gone. */
    private var closingText: String? = null

    private val smsAction = context.packageName + ".SOS_SMS_SENT"
    private class SmsJob(
        val number: String,
        val text: String,
        val tries: Int,
        var parts: Int,
        var failed: Boolean = false,
    )

    private val smsJobs = HashMap<Int, SmsJob>()
    private val delivered = HashSet<String>()   // every part reported sent
    private val undeliverable = HashSet<String>() // given up on after every try failed
    private val retries = Any()
    private var smsSeq = 0
    private var receiverOn = false
    private var released = false

    /** Counts down the parts of each tracked SMS; a job is done when all of them have reported. */
    private val smsSent = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val id = intent.getIntExtra("id", -1)
            // Receipts for unknown ids (after release() or for untracked sends) are ignored.
            val job = smsJobs[id] ?: return
            // One failed part fails the whole job; the retry sends the full text again, not just
            // the missing part.
            if (resultCode != Activity.RESULT_OK) job.failed = true
            job.parts--
            if (job.parts <= 0) {
                smsJobs.remove(id)
                if (job.failed) {
                    retry(job.number, job.text, job.tries)
                    return
                }
                delivered.add(job.number)
                undeliverable.remove(job.number)
                // Refresh the card so the undeliverable state is recomputed.
                plan?.let { publish(it, SystemClock.elapsedRealtime()) }
            }
        }
    }

    /** Drives the countdown until the alert is sent or cancelled. */
    private val tick = object : Runnable {
        override fun run() {
            val current = plan ?: return
            val now = SystemClock.elapsedRealtime()
            // Returning without a repost ends the countdown loop.
            if (current.cancelled) return
            // After sendFirst the tick is not reposted. From then on the card is refreshed by
            // location, link and SMS events.
            if (current.sentAt == null && current.countdownOver(now)) {
                sendFirst(current, now)
                return
            }
            publish(current, now)
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Starts the countdown. With [resume] the stage saved before a restart is honoured: a
     * cancelled alert stays cancelled and a sent one carries on with updates.
     */
    fun start(resume: Boolean = false) {
        // A second start while an alert runs does nothing.
        if (plan != null) return
        if (!EmergencyContacts.approved(context)) {
            log("SOS alerts: off (no approved contacts)")
            return
        }
        val stage = if (resume) Prefs.sosAlertStage(context) else Prefs.SOS_ALERT_NONE
        if (stage == Prefs.SOS_ALERT_CANCELLED) {
            log("SOS alerts: stay cancelled after the restart")
            return
        }
        contacts = EmergencyContacts.list(context)
        lastFix = null
        delivered.clear()
        undeliverable.clear()
        handedOver = false

        val now = SystemClock.elapsedRealtime()
        val plan = AlertPlan(now)
        this.plan = plan
        val incident = if (resume) Prefs.sosIncident(context) else null

        if (stage == Prefs.SOS_ALERT_SENT) {
            // Already sent before the restart: mark it sent (backdated) and resume the updates
            plan.onSent(now - AlertPlan.FALSE_ALARM_MS - 1, null, null)
            alertTime = Prefs.sosAlertTime(context)
            // Rebuilt at once, so the card's SMS app button has a text before any fix or link.
            refreshTexts()
            log("SOS alerts: already sent before the restart, carrying on with updates")
        } else {
            Prefs.setSosAlertStage(context, Prefs.SOS_ALERT_COUNTING)
            if (incident == null) Prefs.setSosIncident(context, null)
            log("SOS alerts: ${contacts.size} contacts in 5 s unless cancelled")
        }

        if (Backend.enabled(context)) {
            val share = LiveShare(context, EmergencyContacts.ownerName(context),
                EmergencyContacts.emails(context), log)
            share.start(::onLiveLink, incident)
            live = share
        }
        startLocation()
        handler.post(tick)
    }

    /** Marks the alert as handed to the user, so stopping sends no false alarm of its own. */
    fun handOver() {
        handedOver = true
    }

    private fun onLiveLink(url: String) {
        val current = plan ?: return
        // A link that comes before the send is picked up by wholeText() when the first text is
        // built.
        if (current.sentAt == null) return
        refreshTexts()
        // Without SMS permission the link is not sent on its own. refreshTexts() above puts it
        // into pendingText instead.
        if (linkOwed && canSendSms(context)) {
            linkOwed = false
            send(EmergencyContacts.liveText(context, url))
        }
    }

    /** Cancels the alert if the plan still allows it, i.e. before it is sent. */
    fun cancel() {
        val current = plan ?: return
        current.cancel()
        if (current.cancelled) {
            log("SOS alerts: cancelled before sending")
            Prefs.setSosAlertStage(context, Prefs.SOS_ALERT_CANCELLED)
            stopLocation()
            live?.discard()
            live = null
            GuardState.alert.value = null
        }
    }

    /** Ends the alert. If it went out only just before, the contacts reached get a false-alarm text. */
    fun stop() {
        // Saved stage and incident are reset even with no plan, so a later resume starts fresh.
        Prefs.setSosAlertStage(context, Prefs.SOS_ALERT_NONE)
        Prefs.setSosIncident(context, null)
        val current = plan ?: return
        plan = null
        handler.removeCallbacks(tick)
        // Retries for the false alarm are posted after this line, so they survive it.
        handler.removeCallbacksAndMessages(retries)
        stopLocation()
        GuardState.alert.value = null

        // An alert handed to the SMS app gets no automatic false alarm, since what the user sent
        // is unknown.
        val falseAlarm = current.falseAlarmOnStop(SystemClock.elapsedRealtime()) && !handedOver
        if (falseAlarm && canSendSms(context)) {
            // Those confirmed plus those whose message is still on its way
            val reached = delivered + smsJobs.values.filter { !it.failed }.map { it.number }
            log("SOS alerts: stopped right after alerting, sending false alarm to ${reached.size}")
            val text = EmergencyContacts.falseAlarmText(context)
            // Stored in its marked form because retries carry the already-marked body, and retry()
            // compares against this to keep the false alarm going after the plan is cleared.
            closingText = marked(text)
            send(text, reached.toList())
        }

        live?.stop(falseAlarm)
        live = null
        lastFix = null
        linkOwed = false
        pendingText = null
        lastText = null
    }

    /** Opens the SMS app with the pending (or last) text prefilled for every textable contact. */
    fun openSmsApp() {
        // Marked as handed over before the launch, even if the launch then throws.
        val text = pendingText ?: lastText ?: return
        handOver()
        try { context.startActivity(smsIntent(numbers(), text)) } catch (_: Throwable) {}
    }

    private fun numbers() = contacts
        .filter { EmergencyContacts.canText(it.phone) }
        .map { EmergencyContacts.normalize(it.phone) }

    private fun sendFirst(plan: AlertPlan, now: Long) {
        val fix = lastFix
        alertTime = timeNow()
        plan.onSent(now, fix?.latitude, fix?.longitude)
        Prefs.setSosAlertStage(context, Prefs.SOS_ALERT_SENT, alertTime)

        // If the link is already there, it goes in this one message; otherwise it follows on.
        linkOwed = live != null && live?.link == null
        refreshTexts()

        if (canSendSms(context)) send(wholeText())
        else log("SOS alerts: ready to send (tap needed)")

        live?.alertSent(alertTime)
        publish(plan, now)
    }

    /** Prefixes test-mode messages so the contacts can tell they are not real. */
    private fun marked(text: String): String {
        return if (Prefs.testMode(context)) "[TEST] $text" else text
    }

    /**
     * Sends to each number, tracking each message with a retry for what failed.
     */
    private fun send(text: String, numbers: List<String> = numbers()) {
        if (numbers.isEmpty() || !canSendSms(context)) return
        val body = marked(text)
        // Counts only the messages actually handed to the SMS manager.
        val sent = numbers.count { sendTracked(it, body, tries = 1) }
        log("SOS alerts: SMS sent to $sent of ${numbers.size}")
    }

    /** Sends one message and decides its fate on the receipt, not on the call having been made. */
    private fun sendTracked(number: String, text: String, tries: Int): Boolean {
        // Registered on first send and never again once released.
        if (!receiverOn && !released) {
            ContextCompat.registerReceiver(
                context, smsSent, IntentFilter(smsAction), ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverOn = true
        }
        // Ids start at 1, so the -1 default in the receiver never matches a job.
        val id = ++smsSeq
        val job = SmsJob(number, text, tries, 0)
        smsJobs[id] = job

        val ok = runCatching {
            job.parts = sendSms(context, number, text) { part ->
                // Every part carries its own intent (distinct request code), so each part reports.
                val intent = Intent(smsAction).setPackage(context.packageName)
                    .putExtra("id", id)
                PendingIntent.getBroadcast(
                    context,
                    id * 16 + part.coerceAtMost(15),
                    intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
        }.isSuccess
        if (!ok) { smsJobs.remove(id); retry(number, text, tries) }
        return ok
    }

    private fun retry(number: String, text: String, tries: Int) {
        // A message is tried at most SMS_TRIES times, SMS_RETRY_MS apart (tries 1 to 5, 30 s
        // apart). Once stopped, only the false-alarm text is still retried.
        if (tries < SMS_TRIES && !released && (plan != null || text == closingText)) {
            log("SOS alerts: an SMS didn't go (try $tries), trying again")
            // Posted with the retries token so stop() can drop pending retries without touching
            // other callbacks.
            handler.postAtTime({ sendTracked(number, text, tries + 1) }, retries,
                SystemClock.uptimeMillis() + SMS_RETRY_MS)
            return
        }
        log("SOS alerts: an SMS couldn't be sent")
        // A number that already got any message through is never marked undeliverable.
        if (number !in delivered) undeliverable.add(number)
        plan?.let { publish(it, SystemClock.elapsedRealtime()) }
    }

    /** Stops all pending work and unregisters the SMS receiver for good. */
    fun release() {
        released = true
        // A null token removes everything on this handler, including the tick and all retries.
        handler.removeCallbacksAndMessages(null)
        stopLocation()
        smsJobs.clear()
        if (receiverOn) {
            runCatching { context.unregisterReceiver(smsSent) }
        }
        receiverOn = false
    }

    /** The full alert text, with the live link if it is there yet. */
    private fun wholeText() = EmergencyContacts.sosText(
        context, alertTime,
        lastFix?.latitude, lastFix?.longitude, lastFix?.accuracy,
        live?.link,
    )

    /** Rebuilds the texts for the card; pendingText only when the SMS app has to send it. */
    private fun refreshTexts() {
        val full = marked(wholeText())
        lastText = full
        // pendingText is only ever set here. It stays until stop() clears it.
        if (!canSendSms(context) && numbers().isNotEmpty()) {
            pendingText = full
        }
        plan?.let { publish(it, SystemClock.elapsedRealtime()) }
    }

    /**
     * One point for the location and the trail, with a freshness gate: older fixes are ignored.
     */
    private fun onLocalFix(location: Location) {
        // Both times are on the elapsed-realtime clock, so wall-clock changes don't matter. A fix
        // 150 s old gives 150_000 ms, which is over MAX_FIX_AGE_MS, so it is dropped.
        val freshMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        if (freshMs > MAX_FIX_AGE_MS) return

        // Kept before the plan check, so the first text can use a fix that came in during the
        // countdown.
        lastFix = location
        val current = plan ?: return
        live?.addFix(location.latitude, location.longitude,
            if (location.hasAccuracy()) location.accuracy else null)

        // Before the send, a fix only feeds lastFix and the live trail.
        if (current.sentAt != null) {
            refreshTexts()
            if (canSendSms(context) &&
                current.shouldUpdate(SystemClock.elapsedRealtime(),
                    location.latitude, location.longitude)) {
                send(EmergencyContacts.updateText(context, timeNow(),
                    location.latitude, location.longitude))
            }
        }
    }

    private fun publish(current: AlertPlan, now: Long) {
        val num = numbers()
        val names = contacts
            .filter { EmergencyContacts.reachable(context, it) }
            .joinToString(", ") { it.name }
        GuardState.alert.value = AlertUi(
            names,
            current.secondsLeft(now),
            current.sentAt != null,
            // Sent, but the SMS app has to send it
            current.sentAt != null && !canSendSms(context) && num.isNotEmpty(),
            // Every textable contact was given up on
            canSendSms(context) && num.isNotEmpty() && num.all { it in undeliverable },
        )
    }

    /** A quick current fix first, then regular updates. */
    private fun startLocation() {
        if (!hasLocation(context)) {
            log("SOS alerts: no location permission, alerts go without location")
            return
        }
        val source = CancellationTokenSource()
        fixToken = source
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(FIX_TIMEOUT_MS)
            .setMaxUpdateAgeMillis(60_000L)
            .build()

        runCatching {
            location.getCurrentLocation(request, source.token)
                .addOnSuccessListener { fix -> if (fix != null) onLocalFix(fix) }
            location.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS).build(),
                updates, Looper.getMainLooper(),
            )
        }.onFailure { e ->
            log("SOS alerts: location unavailable (${e.javaClass.simpleName})")
        }
    }

    private val updates = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            onLocalFix(result.lastLocation ?: return)
        }
    }

    private fun stopLocation() {
        fixToken?.cancel()
        fixToken = null
        runCatching { location.removeLocationUpdates(updates) }
    }

    private fun timeNow() = EmergencyContacts.smsTime(Date())

    companion object {
        private const val SMS_TRIES = 5
        private const val SMS_RETRY_MS = 30_000L

        private const val UPDATE_INTERVAL_MS = 30_000L
        private const val FIX_TIMEOUT_MS = 10_000L
        private const val MAX_FIX_AGE_MS = 120_000L
        private const val TICK_MS = 250L

        fun canSendSms(context: Context) =
            context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

        fun hasLocation(context: Context) =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        fun smsIntent(numbers: List<String>, text: String): Intent {
            // One smsto: URI with the numbers joined by commas addresses every contact at once.
            val uri = Uri.parse("smsto:" + numbers.joinToString(","))
            return Intent(Intent.ACTION_SENDTO, uri)
                .putExtra("sms_body", text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        /** Shares the text straight to WhatsApp. */
        fun whatsAppIntent(text: String): Intent {
            return Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .setPackage("com.whatsapp")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        /**
         * Sends the text as one multipart message and returns how many parts it took.
         * With [sentIntent], each part gets its own sent intent.
         */
        @Suppress("DEPRECATION")
        private fun sendSms(
            context: Context,
            number: String,
            text: String,
            sentIntent: ((part: Int) -> PendingIntent)? = null,
        ): Int {
            // From API 31 the SmsManager comes from getSystemService; before that, getDefault() is
            // used.
            val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                context.getSystemService(SmsManager::class.java)
            else SmsManager.getDefault()
            val parts = sms.divideMessage(text)
            // One intent per part, in part order, so the list matches the parts that divideMessage
            // returned.
            val sent = sentIntent?.let { arrayListOf<PendingIntent>().also { a ->
                for (i in parts.indices) a.add(it(i))
            } }
            // Only the sent receipt is tracked, with no delivery intents, so "delivered" means
            // every part was handed to the network.
            sms.sendMultipartTextMessage(number, null, parts, sent, null)
            return parts.size
        }

        /**
         * Sends a test message: by SMS (or through the SMS app) and by email through the backend.
         * False if there is nobody to send it to.
         */
        fun sendTest(context: Context): Boolean {
            val contacts = EmergencyContacts.numbers(context)
            val emails = EmergencyContacts.emails(context)
            // Nothing is sent, and the caller is told so.
            if (contacts.isEmpty() && emails.isEmpty()) return false

            // What would really be sent to a contact (location included)
            val text = EmergencyContacts.sms(context, R.string.alert_text_test) +
                "\n" + EmergencyContacts.previewText(context)

            if (contacts.isNotEmpty()) {
                if (!canSendSms(context)) {
                    runCatching { context.startActivity(smsIntent(contacts, text)) }
                } else {
                    // One at a time, so a failure for one contact does not stop the others.
                    contacts.forEach { runCatching { sendSms(context, it, text) } }
                }
            }

            if (emails.isNotEmpty() && Backend.enabled(context)) {
                // Only the application context goes to the background thread.
                val appContext = context.applicationContext
                val owner = EmergencyContacts.ownerName(context)
                Thread {
                    Backend.sendEmail(appContext, Backend.EmailKind.TEST, emails, null, owner, "")
                }.start()
            }
            return true
        }
    }
}
