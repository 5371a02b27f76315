package com.fenvobex.pocketguard

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The guard's decision logic, free of Android: every clock reading and timer
 * arrives through [Host], so the state machine can run on the JVM with fake
 * timestamps.
 *
 *  Pocket path:  covered + locked for [POCKET_CONFIRM_MS] -> IN_POCKET.
 *  Remove path:  an uncover held for [REMOVAL_CONFIRM_MS] -> WARNING. A quick
 *                out-and-in is judged [OUT_AND_IN_DECIDE_MS] after the re-cover.
 *  Table path:   locked, screen off and lying still and flat -> ON_TABLE; an
 *                uncover with a lift, a slide, tilt, hold, pose change or fall
 *                -> WARNING.
 */
class GuardEngine(
    private val host: Host,
    /** Whether this device has a motion sensor at all. */
    private val hasMotionSensor: Boolean,
    /** Whether this device has a light sensor — enables light corroboration. */
    private val hasLightSensor: Boolean,
) {
    data class Config(
        val graceMs: Long,
        val airplaneAlarm: Boolean,
        val chargerAlarm: Boolean,
        val earbudsAlarm: Boolean,
        val tableGuard: Boolean = true,
    )

    interface Host {
        /** Time in ms. */
        fun now(): Long
        fun schedule(timer: Timer, delayMs: Long)
        fun cancel(timer: Timer)
        fun config(): Config
        /** Any phone call — ringing or active. */
        fun inCall(): Boolean
        fun isLocked(): Boolean
        /** An incoming call is ringing. */
        fun ringing(): Boolean = false
        /** Credential (PIN/pattern/password) locked. */
        fun credentialLocked(): Boolean = isLocked()
        /** Screen is off. */
        fun screenOff(): Boolean = false
        // Effects
        fun log(message: String) = Unit
        fun tableTick() = Unit
        fun onTransition(from: Phase, to: Phase, trigger: Trigger?)
        fun noticeBuzz()
        fun confirmBuzz()
    }

    enum class Timer { CONFIRM_POCKET, CHECK_REMOVAL, SIREN, DECIDE, TABLE_CHECK, TABLE_WATCH }

    var phase: Phase = Phase.OFF
        private set

    private var trigger: Trigger? = null

    private val motion = MotionProcessor()
    private val table = TableMonitor(motion, host::log)

    private var near: Boolean? = null
    private var coveredAt: Long = 0
    private var uncoveredAt: Long? = null
    // --- Evidence corroboration (all timestamps/values in ms and lux) ----------
    /** Lowest lux since the last covered edge — the best "covered" baseline. */
    private var coveredLux: Float? = null
    /** Latest lux since the last uncovered edge. */
    private var uncoveredLux: Float? = null
    /** Last time a motion spike was seen (JOLT evidence). */
    private var lastMotionAt: Long? = null
    /** Whether the last removal was confirmed by a light jump. */
    private var confirmedByLight = false

    private var warningAt: Long? = null
    var evidence: Evidence? = null
        private set
    /** Whether the motion pipeline currently has real data (gates every motion verdict). */
    private val hasMotionData: Boolean get() = hasMotionSensor && motion.hasData

    // --- Biometric cue / out-and-in ------------------------------------------
    private var postureFrames = 0
    private val postureRing = FloatArray(30)          // last 10 frames of posture
    private val rotationRing = FloatArray(30)
    /**
     * Long.MIN_VALUE / 2 keeps t minus this stamp from overflowing, so before the first event
     * every "within N ms" window such as t - lastRotationAt <= 1500 stays false.
     */
    private var lastRotationAt: Long = Long.MIN_VALUE / 2
    private var displayOnAt: Long = Long.MIN_VALUE / 2
    private var displayCueAt: Long = Long.MIN_VALUE / 2
    private var powerEventAt: Long = Long.MIN_VALUE / 2
    private var episodeActive = false
    private var episodeStart = 0L
    private var cueInEpisode = false
    private var pathDeg = 0f
    private var turnedDeg = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    private var lastGX = 0f
    private var lastGY = 0f
    private var lastGZ = 0f
    private var preX = 0f
    private var preY = 0f
    private var preZ = 0f
    private var peakHeld = false
    private var peakSince = -1L
    private var deciding = false
    private var decideCue = false
    // Times of the last re-covers
    private val coverTimes = LongArray(3)
    private var coverCount = 0
    // --- Table-guard live state -----------------------------------------------
    private var tableTicked = false
    /** When the table alarm was triggered. */
    private var tableTriggerAt: Long = 0L
    private var proxTrusted = true                    // false once proximity glitched
    private var glitches = 0                          // table uncovers without a lift
    /** 0 idle · 1 first check · 2 second check. */
    private var tableCheckStage = 0
    private val putBackTimes = LongArray(3)
    private var putBackCount = 0

    /** Until when a siren from the table may still be ended by a put-back or an answered call. */
    val tablePutBackUntil: Long get() = tableTriggerAt + PUT_BACK_FROM_SIREN_MS

    /**
     * graceMs of zero or less selects the fast path: a 250 ms removal confirm, and an immediate
     * siren except for table triggers.
     */
    private val fast get() = host.config().graceMs <= 0L

    private val removalConfirmMs get() = if (fast) FAST_REMOVAL_CONFIRM_MS else REMOVAL_CONFIRM_MS

    /** Last reason for not protecting yet, so each reason is logged once. */
    private var waitingWhy: String? = null

    // --- Events from the host -------------------------------------------------

    fun arm() {
        if (phase != Phase.OFF) return
        near = null; coveredLux = null; uncoveredLux = null; lastMotionAt = null
        resetEpisode()
        table.clearLatch()
        go(Phase.WAITING_FOR_POCKET)
    }

    fun disarm() {
        if (phase == Phase.OFF) return
        cancelAll()
        go(Phase.OFF)
    }

    fun onProximity(isNear: Boolean) {
        // Repeated readings of the same state are ignored. The first reading after arm() always
        // passes because near is null.
        if (isNear == near) return
        val prev = near
        near = isNear
        val t = host.now()
        val posture = if (hasMotionData) {
            ", %.0f° from face-down".format(motion.gravityAngleTo(0f, 0f, -1f))
        } else ", no motion data"
        host.log("${if (isNear) "covered" else "uncovered"} (${phase}$posture)")

        if (isNear) { uncoveredAt = null; coveredAt = t } else { uncoveredAt = t }
        // Light corroboration starts afresh on each edge.
        if (isNear) coveredLux = null else uncoveredLux = null
        // Every edge cancels both pending confirms, so a timer scheduled for the previous state
        // cannot act on this one.
        host.cancel(Timer.CONFIRM_POCKET)
        host.cancel(Timer.CHECK_REMOVAL)

        // On the table, edges go only to the table check and never to the latch or pocket
        // handling.
        if (phase == Phase.ON_TABLE) {
            onTableProximity(isNear)
            return
        }
        // Cover edges feed the table monitor's latch.
        if (hasMotionData && !phase.isAlarm) {
            // A fresh latch re-arms the one-time tick that enterTable sounds.
            if (isNear) { table.onCovered(t); if (table.latched) tableTicked = false }
            else table.onUncovered()
        }
        when (phase) {
            Phase.WAITING_FOR_POCKET -> if (isNear) {
                host.schedule(Timer.CONFIRM_POCKET, POCKET_CONFIRM_MS)
            }
            Phase.IN_POCKET -> {
                if (isNear) {
                    // Re-covered after an uncover: the episode ends and may be
                    // judged as an out-and-in.
                    if (prev == false) onRecovered(t)
                } else {
                    startEpisode(t)
                    // Corroborate before trusting any alarm.
                    host.schedule(Timer.CHECK_REMOVAL, removalConfirmMs)
                }
            }
            Phase.WARNING, Phase.SIREN -> if (isNear) recoverFromFlicker()
            else -> {}
        }
    }

    /**
     * A proximity flicker re-covered while an alarm was building. Go back to
     * IN_POCKET only if the alarm is recent (within FLICKER_RECOVERY_MS), not a
     * siren unless on the fast path, caused by a plain pocket uncover, not
     * confirmed by light, and — for JOLT evidence — quiet: little turn and
     * little change of posture. Convenience heuristic, not a security boundary.
     */
    private fun recoverFromFlicker() {
        val at = warningAt ?: return
        // Flicker recovery applies only to pocket-removal alarms. A siren counts only on the fast
        // path.
        if (phase == Phase.SIREN && !fast) return
        if (trigger != Trigger.POCKET_REMOVAL) return
        if (host.now() - at > FLICKER_RECOVERY_MS) return
        if (confirmedByLight) return
        if (evidence != Evidence.UNCOVERED && evidence != Evidence.JOLT &&
            evidence != Evidence.PROXIMITY_ONLY) return
        // Any turn or posture change means the hand was active.
        if (evidence == Evidence.JOLT && hasMotionData &&
            (turnedDeg > FLICKER_MAX_PATH_DEG || motion.gravityAngleTo(preX, preY, preZ) > FLICKER_MAX_TURN_DEG)) return
        cancelAll()
        go(Phase.IN_POCKET)
        // If the phone was turned as it came back, judge it as an out-and-in.
        if (hasMotionData && (peakHeld ||
                motion.gravityAngleTo(preX, preY, preZ) >= OUT_AND_IN_FINAL_DEG)) { deciding = true; decideCue = cueInEpisode; host.schedule(Timer.DECIDE, OUT_AND_IN_DECIDE_MS) }
    }

    fun onLight(value: Float) {
        val isNear = near
        when {
            // Covered keeps the minimum reading and uncovered keeps the latest. Both were reset to
            // null on the edge, so stale values from an earlier edge never count.
            isNear == true -> coveredLux = coveredLux?.let { min(it, value) } ?: value
            isNear == false -> uncoveredLux = value
            // Unknown occlusion is not evidence of a real pocket episode.
            else -> Unit
        }
    }

    fun onMotion(strength: Float) {
        if (strength > MOTION_SPIKE) lastMotionAt = host.now()
    }

    fun onAccel(t: Long, x: Float, y: Float, z: Float) {
        if (!hasMotionSensor) return
        // A bad source must never feed NaN/Infinity into the filters.
        if (x.isNaN() || x.isInfinite() || y.isNaN() || y.isInfinite() ||
            z.isNaN() || z.isInfinite()) return
        val sig = motion.onSample(t, x, y, z)
        // A motion spike in this sample.
        if ((sig and MotionProcessor.Event.JOLT) != 0) lastMotionAt = t
        // Settling is not tracked during alarms.
        if (!phase.isAlarm) table.trackSettle(t)
        when (phase) {
            // Table entry from waiting needs not covered, at rest, within 15° of flat, table guard
            // on, screen off, locked and no call.
            Phase.WAITING_FOR_POCKET -> if (near != true && motion.atRest && lyingFlat() &&
                host.config().tableGuard && host.screenOff() && host.isLocked() && !host.inCall()) {
                host.log("locked, screen off and lying still: table protection on")
                enterTable(t)
            }
            // A covered phone that the table monitor sees settled is supervised
            // as on a table.
            Phase.IN_POCKET -> if (near == true && !episodeActive &&
                table.latched && host.config().tableGuard &&
                table.readyToEnter(t) { host.isLocked() }) enterTable(t)
            Phase.WARNING, Phase.SIREN -> // A put-back restores table protection.
                if (trigger == Trigger.TABLE_MOVED) tryPutBack(t)
            Phase.ON_TABLE -> onTableMotion(t, table.onSample(t, sig))
            else -> {}
        }
        // A new gravity frame.
        if ((sig and MotionProcessor.Event.FRAME) != 0) onFrame(t)
    }

    fun onDisplayOn() {
        val t = host.now()
        // A ring or a power-key event turning the display on is not a cue.
        if (host.ringing() || t - powerEventAt < POWER_EXCLUSION_MS) return
        displayOnAt = t
        // The display came on around an uncover, or after a wrist raise.
        val earlyDecide = uncoveredAt?.let { t - it in -500L..1500L } ?: false
        val wristLift = t - lastRotationAt <= 1500
        if (earlyDecide || wristLift) displayCueAt = t
    }

    /**
     * A call was answered. While a table alarm is building (or its siren is
     * still inside the put-back window), stand down to waiting for the pocket.
     */
    fun onCallAnswered() {
        // A table alarm can be stood down by a call only while in WARNING, or in a siren within 10
        // s of the trigger.
        if (trigger != Trigger.TABLE_MOVED || !phase.isAlarm ||
            (phase == Phase.SIREN && host.now() - tableTriggerAt > PUT_BACK_FROM_SIREN_MS)) return
        table.clearLatch()
        cancelAll()
        resetEpisode()
        go(Phase.WAITING_FOR_POCKET)
        protectAgainWhenCovered()
    }

    /** Already covered: no fresh covered edge will come, so start the confirm now. */
    private fun protectAgainWhenCovered() {
        if (near == true) host.schedule(Timer.CONFIRM_POCKET, POCKET_CONFIRM_MS)
    }

    /** Screen off while covered and waiting: confirm once the cover has lasted long enough. */
    fun onScreenOff() {
        if (phase != Phase.WAITING_FOR_POCKET || near != true) return
        host.cancel(Timer.CONFIRM_POCKET)
        // Only the remainder of the 500 ms cover is waited for. For example, covered 200 ms ago
        // gives a 300 ms delay, and a cover older than 500 ms confirms at once.
        host.schedule(Timer.CONFIRM_POCKET, (coveredAt + POCKET_CONFIRM_MS - host.now()).coerceAtLeast(0))
    }

    fun onPowerEvent() { powerEventAt = host.now() }

    fun onTimer(timer: Timer) {
        when (timer) {
            Timer.CONFIRM_POCKET -> confirmPocket()
            Timer.CHECK_REMOVAL -> checkRemoval()
            Timer.SIREN -> if (phase == Phase.WARNING) siren(null)
            Timer.DECIDE -> decideOutAndIn()
            Timer.TABLE_CHECK -> checkTableUncover()
            Timer.TABLE_WATCH -> watchTableMotion()
        }
    }

    fun onOwnerUnlocked() {
        if (phase == Phase.OFF) return
        cancelAll()
        resetEpisode()
        // Skips the transition when already waiting, so no self-transition reaches the host.
        if (phase != Phase.WAITING_FOR_POCKET) go(Phase.WAITING_FOR_POCKET)
        // Still covered: no new covered edge will come, so confirm directly.
        if (near == true) {
            host.schedule(Timer.CONFIRM_POCKET, POCKET_CONFIRM_MS)
        }
    }

    fun onSos() {
        // A running SOS siren is not raised again. siren() lets SOS replace any other siren.
        if (phase != Phase.OFF && !(phase == Phase.SIREN && trigger == Trigger.SOS)) siren(Trigger.SOS)
    }

    /** Restarted while guarding: sound the siren again. */
    fun resumeAlarm() {
        if (phase == Phase.OFF) return
        siren(Trigger.RESTARTED)
    }

    fun onAirplaneModeOn() {
        if (phase != Phase.OFF && host.config().airplaneAlarm && host.isLocked()) {
            siren(Trigger.AIRPLANE_MODE)
        }
    }

    fun onChargerUnplugged() {
        // No phase check is needed here, because warn() ignores OFF and running alarms.
        if (host.config().chargerAlarm && host.isLocked()) warn(Trigger.CHARGER_UNPLUGGED)
    }

    fun onEarbudsDisconnected() {
        if (!host.config().earbudsAlarm) return
        when (phase) {
            Phase.WAITING_FOR_POCKET -> if (host.isLocked()) {
                warn(Trigger.EARBUDS_DISCONNECTED)
            }
            // Only a notice here; the table monitor ignores the buzz's own vibration.
            Phase.IN_POCKET, Phase.ON_TABLE -> {
                host.noticeBuzz()
                // The notice buzz is marked as the phone's own vibration for 300 ms.
                table.ownVibration(host.now(), 300L)
            }
            else -> {}
        }
    }

    // --- Internals ------------------------------------------------------------

    private fun confirmPocket() {
        if (phase != Phase.WAITING_FOR_POCKET || near != true) return
        // Not while in a call or unlocked: retry later.
        if (host.inCall() || !host.isLocked()) {
            val why = if (host.inCall()) "in a call" else "screen on or unlocked"
            if (why != waitingWhy) host.log("covered, but $why: not protecting yet (press power to lock)")
            waitingWhy = why
            // Retries every 2 s while in a call or unlocked. waitingWhy makes each reason log only
            // once.
            host.schedule(Timer.CONFIRM_POCKET, CALL_RETRY_MS)
            return
        }
        waitingWhy = null
        resetEpisode()
        go(Phase.IN_POCKET)
        host.confirmBuzz()
        // The confirm buzz is marked as the phone's own vibration for 100 ms, so the table monitor
        // does not read it as movement.
        table.ownVibration(host.now(), 100L)
    }

    private fun checkRemoval() {
        if (phase != Phase.IN_POCKET || near != false) return
        // The warning needs lock and no call at confirm time, not at the uncover.
        if (host.isLocked() && !host.inCall()) warn(Trigger.POCKET_REMOVAL, removalEvidence())
        else {
            // Unlocked or in a call: the owner's own hand — reset the whole
            // episode, not just the phase.
            host.log("uncovered while unlocked or in a call: the owner's")
            resetEpisode()
            go(Phase.WAITING_FOR_POCKET)
        }
    }

    /**
     * How strongly the sensors corroborate the uncover. No sensors -> the
     * proximity-only level; otherwise a measured light jump outranks a recent
     * motion spike, which outranks the bare uncover.
     */
    private fun removalEvidence(): Evidence {
        if (!hasMotionSensor && !hasLightSensor) return Evidence.PROXIMITY_ONLY
        val lit = coveredLux; val dark = uncoveredLux
        // A light jump needs the uncovered lux above max(3 × covered, covered + 10). For covered 2
        // lux the threshold is 12; for covered 50 lux it is 150.
        confirmedByLight = hasLightSensor && lit != null && dark != null &&
            dark > max(lit * 3f, lit + 10f)
        return when {
            confirmedByLight -> Evidence.LIGHT
            // The motion spike must be less than 3000 ms old at confirm time.
            lastMotionAt?.let { host.now() - it < MOTION_WINDOW_MS } == true -> Evidence.JOLT
            else -> Evidence.UNCOVERED
        }
    }

    private fun resetEpisode() {
        episodeActive = false
        deciding = false
        host.cancel(Timer.DECIDE)
    }

    // --- Pocket-state intelligence ("out-and-in") ------------------------------
    // An uncover in the pocket starts an episode: the posture before it, the
    // path and the turn during it, and display/light cues are recorded, so a
    // quick out-and-in can be judged after the re-cover.

    private fun startEpisode(now: Long) {
        episodeActive = true
        episodeStart = now
        // The display came on just before the uncover.
        cueInEpisode = now - displayOnAt in 0L..500L
        if (cueInEpisode) displayCueAt = now
        pathDeg = 0f
        turnedDeg = 0f
        // Baselines are taken here, so path and turn sum only motion from the uncover on.
        lastGX = motion.gx; lastGY = motion.gy; lastGZ = motion.gz
        peakSince = -1L
        peakHeld = false
        deciding = false
        host.cancel(Timer.DECIDE)
        // Posture from a few frames back, before the hand moved the phone.
        if (postureFrames >= 6) {
            // The newest frame sits at index postureFrames - 1, so this picks the posture five
            // frames before it. For example, postureFrames = 12 gives slot (6 % 10) * 3 = 18,
            // while the newest frame is at slot 3.
            val i = (postureFrames - 6) % 10 * 3
            preX = postureRing[i]; preY = postureRing[i + 1]; preZ = postureRing[i + 2]
        } else {
            preX = motion.sx; preY = motion.sy; preZ = motion.sz
        }
        lastX = motion.fx; lastY = motion.fy; lastZ = motion.fz
    }

    private fun onFrame(t: Long) {
        // Wrist-raise cue: a big rotation inside the sliding window.
        val ri = (postureFrames % 10) * 3
        if (postureFrames >= 10) {
            val r = MotionProcessor.angle(
                rotationRing[ri], rotationRing[ri + 1], rotationRing[ri + 2],
                motion.gx, motion.gy, motion.gz)
            if (r >= ROTATION_DEG) lastRotationAt = t
        }
        rotationRing[ri] = motion.gx; rotationRing[ri + 1] = motion.gy; rotationRing[ri + 2] = motion.gz
        postureRing[ri] = motion.sx; postureRing[ri + 1] = motion.sy; postureRing[ri + 2] = motion.sz
        postureFrames++

        // Path/rotation accumulation.
        if (episodeActive || deciding || (phase.isAlarm && trigger == Trigger.POCKET_REMOVAL)) {
            pathDeg += MotionProcessor.angle(lastX, lastY, lastZ, motion.fx, motion.fy, motion.fz)
            lastX = motion.fx; lastY = motion.fy; lastZ = motion.fz
            turnedDeg += MotionProcessor.angle(lastGX, lastGY, lastGZ, motion.gx, motion.gy, motion.gz)
            lastGX = motion.gx; lastGY = motion.gy; lastGZ = motion.gz
        }

        if (phase == Phase.IN_POCKET && episodeActive && near == false) {
            // A sustained orientation change while uncovered.
            if (motion.gravityAngleTo(preX, preY, preZ) >= OUT_AND_IN_PEAK_DEG) {
                if (peakSince < 0) peakSince = t
                if (t - peakSince >= OUT_AND_IN_PEAK_HOLD_MS) peakHeld = true
            } else peakSince = -1L

            // Peek cue: a recent display-on / wrist-raise, or a light jump.
            val cueRecent = t - displayCueAt <= DISPLAY_CUE_MS
            if (cueRecent || lightCue()) cueInEpisode = true
        }
    }

    private fun lightCue(): Boolean {
        val lit = coveredLux; val dark = uncoveredLux
        return lit != null && dark != null && hasLightSensor && dark > max(lit * 3f, lit + 10f)
    }

    private fun onRecovered(now: Long) {
        // After the increment, coverTimes[coverCount % 3] holds the oldest of the last three
        // re-covers, which is what the loose-pocket check in decideOutAndIn reads.
        coverTimes[coverCount % 3] = now
        coverCount++
        if (!episodeActive) return
        val away = now - episodeStart
        episodeActive = false
        if (!hasMotionData) return
        // Judge only an episode long enough and turned far enough.
        if (away < OUT_AND_IN_MIN_OUT_MS || (!peakHeld &&
                motion.gravityAngleTo(preX, preY, preZ) < OUT_AND_IN_FINAL_DEG)) return
        deciding = true
        decideCue = cueInEpisode
        host.schedule(Timer.DECIDE, OUT_AND_IN_DECIDE_MS)
    }

    private fun decideOutAndIn() {
        if (!deciding) return
        deciding = false
        if (phase != Phase.IN_POCKET || near != true) return
        val t = host.now()
        val swing = motion.gravityAngleTo(preX, preY, preZ)
        // Needs a big final turn, reached by a long path or with a peek cue.
        if (swing < OUT_AND_IN_FINAL_DEG || (pathDeg <= swing * 1.5f && !decideCue)) return

        // Upright posture before the uncover, as in a pocket.
        val upright = abs(preY / max(sqrt(preX * preX + preY * preY + preZ * preZ), 1e-3f)) >= 0.7f
        // Many re-covers lately: a loose pocket, not a removal.
        val loose = coverCount >= LOOSE_CYCLES && t - coverTimes[coverCount % 3] <= 30_000L
        val walked = motion.walkedWithin(t, 10_000L)
        // A cue skips the upright, loose and walked tests, but lock and no call are still
        // required.
        if (((upright && !loose && !walked) || decideCue) && host.isLocked() && !host.inCall()) {
            warn(Trigger.POCKET_REMOVAL, Evidence.OUT_AND_IN)
        }
    }

    // --- Table guard -----------------------------------------------------------

    /** Start supervising the phone as lying on a table. The tick sounds once per
     *  latch; its own vibration is ignored by the table monitor. */
    private fun enterTable(t: Long) {
        cancelAll()
        go(Phase.ON_TABLE)
        table.start(t)
        host.schedule(Timer.TABLE_WATCH, TABLE_WATCH_MS)
        // Proximity trust and the glitch count reset on each table entry; a put-back does not
        // reset them.
        proxTrusted = true; glitches = 0
        if (!tableTicked) {
            tableTicked = true
            host.tableTick()
            table.ownVibration(t, 200L)
        }
    }

    private fun onTableProximity(isNear: Boolean) {
        host.cancel(Timer.TABLE_CHECK)
        // An uncover while face down is checked against motion shortly after.
        if (!isNear && proxTrusted && tableFaceDown()) {
            tableCheckStage = 1
            host.schedule(Timer.TABLE_CHECK, TABLE_UNCOVER_MS)
        }
    }

    /** Roughly face down. */
    private fun tableFaceDown(): Boolean = motion.gravityAngleTo(0f, 0f, -1f) <= 45f

    /** Lying flat — face up OR face down — rather than propped at an angle. */
    private fun lyingFlat(): Boolean =
        motion.gravityAngleTo(0f, 0f, 1f) <= FLAT_ENTRY_DEG ||
            motion.gravityAngleTo(0f, 0f, -1f) <= FLAT_ENTRY_DEG

    /** Watch that motion samples keep arriving on the table. If they stopped
     *  while covered, protect as in a pocket; uncovered, keep watching. */
    private fun watchTableMotion() {
        if (phase != Phase.ON_TABLE) return
        val t = host.now()
        // While samples stay fresh, the watch simply reschedules itself every 2 s.
        if (motion.hasData && t - motion.lastSampleAt <= TABLE_MOTION_STALE_MS) {
            host.schedule(Timer.TABLE_WATCH, TABLE_WATCH_MS)
            return
        }
        if (near == true) {
            host.log("motion sensor stopped on the table: protecting as in a pocket")
            cancelAll()
            resetEpisode()
            go(Phase.IN_POCKET)
        } else {
            host.log("motion sensor stopped on the table: a lift can't be seen")
            host.schedule(Timer.TABLE_WATCH, TABLE_WATCH_MS)
        }
    }

    /** Corroborate a tabletop uncover with motion. Without fresh motion data
     *  it alarms; without a lift it retries once, then counts a glitch and
     *  stops trusting proximity after two. */
    private fun checkTableUncover() {
        if (phase != Phase.ON_TABLE || near != false) return
        val t = host.now()
        // The check needs a sample no older than 800 ms, which is stricter than the 3000 ms
        // staleness used by the watch timer.
        if (!motion.hasData || t - motion.lastSampleAt > 800L) {
            tableAlarm(t, Evidence.MOTION_UNKNOWN); return
        }
        if (!table.recentLiftLike(t)) {
            // The first miss waits 700 ms more (300 + 700 ms after the uncover). A second miss
            // counts a glitch, and after two glitches table uncovers are ignored until the next
            // entry.
            if (tableCheckStage == 1) { tableCheckStage = 2; host.schedule(Timer.TABLE_CHECK, TABLE_UNCOVER_SECOND_MS); return }
            if (++glitches >= 2) proxTrusted = false
            return
        }
        tableAlarm(t, Evidence.TABLE_UNCOVER)
    }

    /** Act on one motion-class signal from the table monitor. */
    private fun onTableMotion(t: Long, signal: TableMonitor.Signal) {
        when (signal) {
            TableMonitor.Signal.NONE, TableMonitor.Signal.UNCOVER -> {}
            TableMonitor.Signal.SLIDE -> tableAlarm(t, Evidence.TABLE_SLIDE)
            TableMonitor.Signal.TILT -> tableAlarm(t, Evidence.TABLE_TILT)
            TableMonitor.Signal.LIFT -> tableAlarm(t, Evidence.TABLE_LIFT)
            TableMonitor.Signal.HELD -> tableAlarm(t, Evidence.TABLE_HELD)
            TableMonitor.Signal.POSE -> tableAlarm(t, Evidence.TABLE_POSE)
            TableMonitor.Signal.FALL -> tableAlarm(t, Evidence.TABLE_FALL)
        }
    }

    private fun tableAlarm(t: Long, why: Evidence) {
        if (phase != Phase.ON_TABLE) return
        // In a call: stand down to waiting for the pocket.
        if (host.inCall()) {
            table.clearLatch(); cancelAll(); go(Phase.WAITING_FOR_POCKET)
            protectAgainWhenCovered(); return
        }
        // A ringing phone may slide or be held on its own vibration.
        if (host.ringing() && (why == Evidence.TABLE_SLIDE || why == Evidence.TABLE_HELD)) return
        // The trigger time is set before warn(), because the put-back window and tablePutBackUntil
        // count from it.
        tableTriggerAt = t; warn(Trigger.TABLE_MOVED, why)
    }

    /** During a table alarm: a phone put back flat and at rest returns to table
     *  protection, limited to PUT_BACK_LIMIT times per PUT_BACK_PERIOD_MS and,
     *  from a siren, to PUT_BACK_FROM_SIREN_MS after the trigger. */
    private fun tryPutBack(t: Long) {
        // The rest must have begun after the trigger and lasted at least 1500 ms, so a rest
        // carried over from before the alarm cannot count.
        if (!motion.atRest || t - motion.restSince < PUT_BACK_REST_MS ||
            motion.restSince <= tableTriggerAt ||
            (phase == Phase.SIREN && t - tableTriggerAt > PUT_BACK_FROM_SIREN_MS)) return
        val faceDown = motion.gravityAngleTo(0f, 0f, -1f) <= PUT_BACK_FLAT_DEG
        val faceUp = motion.gravityAngleTo(0f, 0f, 1f) <= PUT_BACK_FLAT_DEG
        // Face down but a trusted proximity reads uncovered: not on the table.
        if (!(faceDown || faceUp) || (faceDown && proxTrusted && near == false)) return
        // With three slots and PUT_BACK_LIMIT = 3, putBackTimes[putBackCount % 3] is the oldest of
        // the last three put-backs. A fourth one within 600 000 ms of it is refused. The ring size
        // and the limit must change together.
        if (putBackCount >= PUT_BACK_LIMIT &&
            t - putBackTimes[putBackCount % 3] <= PUT_BACK_PERIOD_MS) return
        putBackTimes[putBackCount % 3] = t; putBackCount++
        cancelAll()
        go(Phase.ON_TABLE)
        table.start(t)
        host.schedule(Timer.TABLE_WATCH, TABLE_WATCH_MS)
    }

    private fun warn(cause: Trigger, why: Evidence? = null) {
        // Ignored unless waiting for the pocket or in a phase for which isProtected() holds.
        if (phase != Phase.WAITING_FOR_POCKET && !phase.isProtected) return
        warningAt = host.now(); evidence = why
        // The episode is cleared before the transition, so no pending DECIDE can raise a second
        // warning.
        resetEpisode()
        if (fast) {
            // A table trigger still gets a short warning before the siren.
            if (cause == Trigger.TABLE_MOVED) {
                cancelAll(); go(Phase.WARNING, cause)
                host.schedule(Timer.SIREN, FAST_TABLE_WARNING_MS)
            } else siren(cause)
        } else {
            cancelAll(); go(Phase.WARNING, cause); host.schedule(Timer.SIREN, host.config().graceMs)
        }
    }

    private fun siren(cause: Trigger?) {
        // siren() ignores OFF and is a no-op on a running siren, except an SOS replacing a non-SOS
        // one.
        if (phase == Phase.OFF || (phase == Phase.SIREN && (cause != Trigger.SOS || trigger == Trigger.SOS))) return
        cancelAll(); go(Phase.SIREN, cause)
    }

    /** A cause-bearing transition into an alarm captures its cause; a cause-less
     *  one carries the captured cause while an alarm is involved. */
    private fun go(to: Phase, cause: Trigger? = null) {
        val from = phase
        // Only a cause-bearing alarm transition overwrites trigger. A cause-less move to SIREN,
        // such as the grace timer, keeps the warning's cause.
        if (to.isAlarm && cause != null) trigger = cause
        val carried = if (to.isAlarm || from.isAlarm) trigger else null
        phase = to
        if (!to.isAlarm) trigger = null
        host.onTransition(from, to, carried)
        // Evidence is cleared after onTransition, so the host can still read it in the callback
        // that leaves the alarm.
        if (!to.isAlarm && from.isAlarm) evidence = null
    }

    /**
     * This cancels every timer, including TABLE_WATCH and DECIDE.
     */
    private fun cancelAll() { Timer.values().forEach(host::cancel) }

    companion object {
        /** Contact must be stable this long. */
        const val POCKET_CONFIRM_MS = 500L
        /** Retry delay for the pocket confirm while in a call or unlocked. */
        const val CALL_RETRY_MS = 2000L
        /** covered→uncovered must persist this long to be a removal, not a brush. */
        const val REMOVAL_CONFIRM_MS = 800L
        /** The same, on the fast (no grace) path. */
        const val FAST_REMOVAL_CONFIRM_MS = 250L
        /** A quick re-cover inside this after a WARNING may be a flicker. */
        const val FLICKER_RECOVERY_MS = 1000L
        /** A flicker's recovery is quiet: little turn and little posture change. */
        const val FLICKER_MAX_TURN_DEG = 15f
        const val FLICKER_MAX_PATH_DEG = 45f

        /** A motion spike above this means the phone moved. */
        const val MOTION_SPIKE = 2.5f

        /** Window (ms) for a motion spike to count as "jolted the phone". */
        const val MOTION_WINDOW_MS = 3000L

        // --- Pose-aware handling ---------------------------------------------------
        /** A wrist raise: gravity rotates this much within the sliding window. */
        const val ROTATION_DEG = 20f
        const val DISPLAY_CUE_MS = 3000L
        const val POWER_EXCLUSION_MS = 2000L

        // --- Out-and-in ----------------------------------------------------------
        const val OUT_AND_IN_DECIDE_MS = 2000L
        const val OUT_AND_IN_FINAL_DEG = 30f
        const val OUT_AND_IN_MIN_OUT_MS = 200L
        const val OUT_AND_IN_PEAK_DEG = 60f
        const val OUT_AND_IN_PEAK_HOLD_MS = 300L
        const val LOOSE_CYCLES = 3

        // --- Table guard -------------------------------------------------------------
        const val FLAT_ENTRY_DEG = 15f
        const val FAST_TABLE_WARNING_MS = 1500L
        const val TABLE_MOTION_STALE_MS = 3000L
        const val TABLE_UNCOVER_MS = 300L
        const val TABLE_UNCOVER_SECOND_MS = 700L
        const val TABLE_WATCH_MS = 2000L
        const val PUT_BACK_FLAT_DEG = 10f
        const val PUT_BACK_REST_MS = 1500L
        const val PUT_BACK_FROM_SIREN_MS = 10_000L
        const val PUT_BACK_PERIOD_MS = 600_000L
        const val PUT_BACK_LIMIT = 3
    }
}
