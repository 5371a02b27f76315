package com.fenvobex.pocketguard

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Monitoring on a table: phone face-down, screen locked, left there.
 */
class TableMonitor(
    private val m: MotionProcessor,
    private val log: (String) -> Unit = {},
) {
    // Pickup signals. POSE = came to rest ≥ 8° away from the reference pose. SLIDE = carried motion
    // that ended elsewhere. FALL = free-fall. TILT = held tilt away from the reference. LIFT = rise of
    // at least 3 cm. HELD = kept away from the reference while moving.
    enum class Signal { NONE, TILT, LIFT, HELD, POSE, FALL, UNCOVER, SLIDE }
    private var ignoreUntil = 0L
    private var testStartAt = 0L
    private var testStartX = 0f
    private var testStartY = 0f
    private var testStartZ = 0f
    private var testRestSince = -1L
    // Swing box: per-axis range of the unit gravity vector since the surface test started.
    private val swingLo = FloatArray(3)
    private val swingHi = FloatArray(3)
    private var lastOnce = ""
    // One-shot refusals: the same message is logged only once in a row.
    private fun logOnce(msg: String) { if (msg != lastOnce) { lastOnce = msg; log(msg) } }

    // Latch: covered face-down. Validation: it has to lie still soon enough and pass the surface test.
    var latched = false
        private set
    private var latchAt = 0L
    private var settleDeadline = 0L
    private var settled = false
    private var latchX = 0f
    private var latchY = 0f
    private var latchZ = 0f

    // Reference pose (where the phone was put down) and the baseline of the current burst.
    private var refX = 0f; private var refY = 0f; private var refZ = 0f
    private var refG0 = MotionProcessor.G
    private var baseX = 0f; private var baseY = 0f; private var baseZ = 0f
    private var baseG0 = MotionProcessor.G
    private var tiltSince = -1L
    private var poseCheckedFor = -1L

    // Burst: a deviation from the baseline, integrated to estimate lift and slide.
    private var burstActive = false
    private var burstStart = 0L
    private var burstPushed = false
    private var liftDone = false
    private val burst = Integrator()

    // Vehicle detection.
    private var driveSince = -1L
    private var driveLowSince = -1L
    private var driveX = 0f; private var driveY = 0f; private var driveZ = 0f
    private var driveMeasured = 0f; private var driveExpected = 0f; private var driveH = 0f
    private var suspectSince = -1L
    private var suspectPushed = false
    private var vibrationSince = -1L
    private var shakeSince = -1L

    val vehicleSuspect get() = suspectSince >= 0

    fun onCovered(t: Long) {
        // Armed only within 20° of face-down.
        if (m.hasData && m.fastAngleTo(0f, 0f, -1f) <= LATCH_FLAT_DEG) {
            log("table: covered face-down, waiting for it to lie still")
            latched = true; latchAt = t; settleDeadline = t + LATCH_SETTLE_MS
            latchX = m.fx; latchY = m.fy; latchZ = m.fz
            settled = false; testRestSince = -1L
            return
        }
        // Not face-down: the latch is not armed.
        latched = false
        if (m.hasData) log("table: not face-down when covered (%.0f° from flat)".format(m.fastAngleTo(0f, 0f, -1f)))
    }

    fun onUncovered() { latched = false; testRestSince = -1L }

    // Discards the face-down test in progress.
    fun clearLatch() { latched = false; testRestSince = -1L }

    // After the latch the phone has until settleDeadline to come to rest; otherwise it was not put on a table.
    fun trackSettle(t: Long) {
        if (latched) {
            // Rest that began after the deadline does not count, even if it is current.
            if (m.atRest && m.restSince <= settleDeadline) {
                if (!settled) log("table: lying still, testing the surface (3 s)")
                // The latch pose follows the latest rest pose, so the 10° check in readyToEnter
                // uses the settled pose.
                settled = true; latchX = m.restX; latchY = m.restY; latchZ = m.restZ
            } else if (!settled && t > settleDeadline) {
                latched = false
                log("table: not still soon enough after being put down (a pocket?), not a table")
            }
        }
    }

    // Enter ⇔ surface ok for 3 s + tilted at most 10° + locked phone.
    // Returns true when monitoring should start.
    fun readyToEnter(t: Long, locked: () -> Boolean): Boolean {
        if (!latched || !settled) return false
        // Clearing testRestSince forces a restart once rest resumes.
        if (!m.atRest) { testRestSince = -1L; return false }      // still moving
        if (m.gravityAngleTo(latchX, latchY, latchZ) > 10f) {     // moved away from the latch pose
            latched = false; log("table: moved away from where it was put down, not a table"); return false }
        // A new rest episode restarts the 3 s test from the current pose.
        if (testRestSince != m.restSince) { testRestSince = m.restSince; restartTest(t) }
        // Swing: size of the box spanned by the unit gravity vector during this test. A lap, a cushion
        // or a body keeps rocking it. The allowed swing scales with the noise floor (8x the
        // per-window noise angle), at least 0.15°.
        val len = sqrt(m.restX * m.restX + m.restY * m.restY + m.restZ * m.restZ).coerceAtLeast(0.001f)
        val ux = m.restX / len; val uy = m.restY / len; val uz = m.restZ / len
        for (i in 0..2) { val v = floatArrayOf(ux, uy, uz)[i]; swingLo[i] = min(swingLo[i], v); swingHi[i] = max(swingHi[i], v) }
        // Box diagonal in unit-vector units, read as radians, which holds for small angles.
        val swing = Math.toDegrees(sqrt((swingHi[0]-swingLo[0])*(swingHi[0]-swingLo[0]) + (swingHi[1]-swingLo[1])*(swingHi[1]-swingLo[1]) + (swingHi[2]-swingLo[2])*(swingHi[2]-swingLo[2])).toDouble()).toFloat()
        // Example: noise floor 0.01 over 25 samples gives 0.002/9.81 rad ≈ 0.012°, × 8 ≈ 0.09°, so
        // the 0.15° floor applies.
        val allowedSwing = maxOf(BODY_DEG,
            Math.toDegrees((m.noiseFloor / sqrt(m.windowSamples.coerceAtLeast(1).toFloat()) / m.g0).toDouble()).toFloat() * 8f)
        if (swing > allowedSwing) {
            log("table: rocking %.2f° (a lap, cushion or body?), testing again".format(swing))
            restartTest(t); return false
        }
        if (t - testStartAt < TABLE_REST_MS) return false         // the surface test lasts 3 s
        // Compares the rest pose now with the one at the start of this 3 s test.
        val sink = MotionProcessor.angle(m.restX, m.restY, m.restZ, testStartX, testStartY, testStartZ)
        if (sink > CREEP_DEG) {
            log("table: still sinking %.2f° (soft surface?), testing again".format(sink))
            restartTest(t); return false
        }
        if (m.gravityAngleTo(0f, 0f, -1f) > TABLE_FLAT_DEG) {
            // logOnce keeps repeated calls from logging the same refusal each sample.
            logOnce("table: surface ok but tilted %.0f° (over 10°)".format(m.gravityAngleTo(0f, 0f, -1f))); return false }
        if (!locked()) { logOnce("table: surface ok, waiting for the phone to be locked"); return false }
        return true
    }

    private fun restartTest(t: Long) {
        testStartAt = t; testStartX = m.restX; testStartY = m.restY; testStartZ = m.restZ
        val l = sqrt(m.restX * m.restX + m.restY * m.restY + m.restZ * m.restZ).coerceAtLeast(0.001f)
        swingLo[0] = m.restX / l; swingLo[1] = m.restY / l; swingLo[2] = m.restZ / l
        // The box collapses to a single point: zero swing.
        swingLo.copyInto(swingHi)
    }

    // Arms monitoring: the current rest pose becomes both the reference and the burst baseline.
    fun start(t: Long) {
        refX = m.restX; refY = m.restY; refZ = m.restZ
        baseX = refX; baseY = refY; baseZ = refZ; refG0 = m.g0; baseG0 = m.g0
        burstActive = false; tiltSince = -1L; driveSince = -1L; suspectSince = -1L; vibrationSince = -1L; shakeSince = -1L
        // Marking the arming rest as already checked keeps it from being tested as a POSE.
        suspectPushed = false; inVehicle = false; poseCheckedFor = m.restSince
        // Samples are ignored for 500 ms after arming.
        ignoreUntil = t + OWN_VIBRATION_MS
    }
    // Own haptic: samples are ignored until 500 ms after it ends, and the latch gets more time to settle.
    fun ownVibration(t: Long, durationMs: Long) {
        ignoreUntil = max(ignoreUntil, t + OWN_VIBRATION_MS + durationMs)
        // The deadline is only extended before settling; once settled it no longer matters.
        if (latched && !settled) settleDeadline = max(settleDeadline, t + durationMs + OWN_BUZZ_SETTLE_MS)
    }

    fun tiltDeg() = m.fastAngleTo(refX, refY, refZ)

    // Lift-like: did the phone move ≥ 3° from the burst baseline, or rise ≥ 1 cm, in the last second?
    private var lastLiftLikeAt = Long.MIN_VALUE / 2

    // The start value keeps t minus it from overflowing, so this stays false until the first
    // lift-like sample.
    fun recentLiftLike(t: Long) = t - lastLiftLikeAt <= LIFT_WINDOW_MS

    // `events` holds MotionProcessor.Event bits: FALL is a free fall, FRAME gates the vibration checks
    // on m.lastSigma.
    fun onSample(t: Long, events: Int): Signal {
        // The ignore window also drops any burst or tilt hold in progress, so they restart cleanly
        // afterwards.
        if (t < ignoreUntil) { burstActive = false; tiltSince = -1L; return Signal.NONE }
        // Free-fall wins over every other check on the same sample.
        if ((events and MotionProcessor.Event.FALL) != 0) return Signal.FALL
        // Tilt away from the reference that |f| does not explain as an acceleration.
        val tilt = tiltDeg()
        if (m.fastAngleTo(baseX, baseY, baseZ) >= UNCOVER_MOTION_DEG) lastLiftLikeAt = t
        // Gate example: at 10° the excess is about 0.15, half is 0.075, so TILT_GATE 0.08 applies.
        // At 20° the excess is about 0.63, allowing 0.31.
        val rising = tilt >= TILT_DEG && abs(m.magnitude - refG0) <= max(TILT_GATE, fakeTiltExcess(tilt) * 0.5f)
        if (rising) {
            if (tiltSince < 0) tiltSince = t
            if (t - tiltSince >= TILT_HOLD_MS) return Signal.TILT
        } else tiltSince = -1L

        val driving = trackDrive(t)
        // Only the first 2 s of driving during a suspicion marks it pushed and resets the
        // vibration timer.
        if (driving && vehicleSuspect && t - driveSince >= DRIVE_MS && !suspectPushed) {
            suspectPushed = true; vibrationSince = -1L
        }
        if ((events and MotionProcessor.Event.FRAME) != 0) {
            val shaken = m.lastSigma >= VEHICLE_SIGMA
            // Vibration without a pose change and without walking: suspect a vehicle.
            if (shaken && m.fastAngleTo(baseX, baseY, baseZ) < VEHICLE_STEADY_DEG && !m.walkedWithin(t, VEHICLE_IDLE_MS)) {
                if (shakeSince < 0) shakeSince = t
                if (t - shakeSince >= VEHICLE_VIBRATION_MS && !vehicleSuspect) {
                    suspectSince = t; suspectPushed = false
                }
            } else shakeSince = -1L
            if (vehicleSuspect && suspectPushed && shaken && !m.walkedWithin(t, VEHICLE_IDLE_MS)) {
                if (vibrationSince < 0) vibrationSince = t
            } else vibrationSince = -1L
        }
        if (vehicleSuspect) {
            // && binds tighter than ||: either pushed vibration lasting 3 s, or driving for 5 s.
            if (suspectPushed && vibrationSince >= 0 && t - vibrationSince >= VEHICLE_VIBRATION_MS ||
                driving && t - driveSince >= DRIVE_CONFIRM_MS) inVehicle = true
            // The suspicion ends after a quiet rest: parked for 30 s (the reference moves to the new
            // pose), or 10 s after an unconfirmed suspicion.
            if (!driving && m.atRest &&
                (if (inVehicle) t - m.restSince >= PARKED_MS else t - suspectSince >= SUSPECT_MS)) {
                if (inVehicle) {
                    refX = m.restX; refY = m.restY; refZ = m.restZ; refG0 = m.g0
                    poseCheckedFor = m.restSince
                } else poseCheckedFor = -1L
                suspectSince = -1L; inVehicle = false; vibrationSince = -1L; shakeSince = -1L
            }
        }
        val busy = driving || vehicleSuspect
        // POSE: came to rest ≥ 8° away from the reference. A rise of |g| that matches the tilt means
        // an acceleration rather than a real pose change, so it only raises the vehicle suspicion.
        if (m.atRest && poseCheckedFor != m.restSince && !busy) {
            poseCheckedFor = m.restSince
            val angle = MotionProcessor.angle(m.restX, m.restY, m.restZ, refX, refY, refZ)
            if (angle >= POSE_DEG) {
                val rise = m.g0 - refG0
                // At 8° the excess is about 0.096, so a rise of at least 0.077 (and 0.05) counts
                // as acceleration, not a new pose.
                if (rise >= 0.05f && rise >= fakeTiltExcess(angle) * 0.8f) {
                    suspectSince = t; suspectPushed = true
                    return Signal.NONE
                }
                return Signal.POSE
            }
            // Rests within 3° move the reference, so slow creep does not add up to a POSE. Between
            // 3° and 8° the reference stays put.
            if (angle < 3f) { refX = m.restX; refY = m.restY; refZ = m.restZ }
        }
        // Burst tracking.
        if (!burstActive) {
            // The baseline follows rest only between bursts, so a burst always integrates against
            // the pose it started from.
            if (m.atRest) { baseX = m.restX; baseY = m.restY; baseZ = m.restZ; baseG0 = m.g0 }
            if (deviationFromBase() >= BURST_START) { burstActive = true; burstStart = t; burstPushed = false; liftDone = false; burst.start(baseX, baseY, baseZ, m) }
            return Signal.NONE
        }
        burst.step(m)
        // A burst during a vehicle suspicion or a longer drive cannot end in a SLIDE.
        if (vehicleSuspect || driveSince >= 0 && t - driveSince >= VEHICLE_PUSH_MS) burstPushed = true
        val dt = t - burstStart
        // A rise of 1 cm also marks lift-like.
        if (burst.up * 100f >= 1f) lastLiftLikeAt = t
        // While driving, a lift only counts if the measured force clearly exceeds what the drive explains.
        val len = sqrt(baseX*baseX + baseY*baseY + baseZ*baseZ).coerceAtLeast(0.001f)
        val cosTilt = (abs(baseZ) / len).coerceAtLeast(0.5f)
        // Horizontal push the drive could explain as lift: (tan of the baseline tilt + 0.05) times
        // the summed h. Flooring cos at 0.5 caps tan near 1.73; lying flat gives 0.05 × driveH.
        val driveLift = (sqrt(1f - cosTilt*cosTilt) / cosTilt + 0.05f) * driveH
        val driveExplains = driving && (driveMeasured <= 2f * driveExpected + 0.5f || driveMeasured - driveExpected < driveLift)
        // LIFT only in the first second of a burst, at most once per burst, and never while a
        // vehicle is suspected or a drive explains the force.
        if (!vehicleSuspect && !driveExplains && !liftDone && dt <= 1000L && burst.up * 100f >= LIFT_CM) {
            liftDone = true; return Signal.LIFT
        }
        // Kept ≥ 6° away from baseline and reference for 3 s while moving = held elsewhere.
        val heldDeg = min(m.fastAngleTo(baseX, baseY, baseZ), tilt)
        if (!busy && dt >= HELD_MS && heldDeg >= HELD_DEG && !m.atRest) { burstActive = false; return Signal.HELD }
        // Landed (still) at a distance → slide.
        if (m.atRest && m.restSince > burstStart) {
            burstActive = false
            val d = burst.correctedHorizontalCm()
            if (MotionProcessor.angle(m.restX, m.restY, m.restZ, refX, refY, refZ) < 3f) { refX = m.restX; refY = m.restY; refZ = m.restZ }
            return if (d >= SLIDE_CM && !busy && !burstPushed) Signal.SLIDE else Signal.NONE
        }
        // Bursts are capped at 3 s. The next sample at rest takes a fresh baseline.
        if (dt >= BURST_CAP_MS) { burstActive = false }
        return Signal.NONE
    }

    private var inVehicle = false

    // Drive detection: acceleration in the rest plane. A real vehicle acceleration also raises |f|
    // by about h²/2g; if the measured rise falls far short, it is not a drive.
    private fun trackDrive(t: Long): Boolean {
        val len = sqrt(baseX*baseX + baseY*baseY + baseZ*baseZ).coerceAtLeast(0.001f)
        val ux = baseX / len; val uy = baseY / len; val uz = baseZ / len
        val dx = m.ax - baseX; val dy = m.ay - baseY; val dz = m.az - baseZ
        val along = dx*ux + dy*uy + dz*uz
        // Removes the component along the baseline, leaving acceleration in the rest plane.
        val hx = dx - ux*along; val hy = dy - uy*along; val hz = dz - along*uz
        val h = sqrt(hx*hx + hy*hy + hz*hz)
        if (h >= DRIVE_ACCEL) {
            driveLowSince = -1L
            // Same direction within 30° keeps accumulating; otherwise the drive restarts from this
            // sample.
            if (driveSince >= 0 && MotionProcessor.angle(hx, hy, hz, driveX, driveY, driveZ) <= 30f) {
                driveMeasured += m.magnitude - baseG0
                // sqrt(g² + h²) ≈ g + h²/2g, so h = 1 m/s² should add about 0.051 m/s² to |f|.
                driveExpected += h * h / (baseG0 * 2f)
                driveH += h
                // After 500 ms, a measured rise under a quarter of the expected one drops the
                // drive.
                if (t - driveSince >= 500L && driveMeasured < driveExpected * 0.25f) driveSince = -1L
            } else {
                driveSince = t; driveX = hx; driveY = hy; driveZ = hz
                driveMeasured = 0f; driveExpected = 0f; driveH = 0f
            }
        } else if (driveSince >= 0 && h < 0.1f) {
            if (driveLowSince < 0) driveLowSince = t
            // The drive ends only after 200 ms below 0.1 m/s². Values between 0.1 and DRIVE_ACCEL
            // neither extend nor end it.
            if (t - driveLowSince >= 200L) driveSince = -1L
        }
        // Counts only after 500 ms in one direction, with the measured rise at least half the
        // expected one.
        val driving = driveSince >= 0 && t - driveSince >= 500L && driveExpected > 0f && driveMeasured >= driveExpected * 0.5f
        // 2 s of driving raises a pushed suspicion directly, with no vibration needed.
        if (driving && t - driveSince >= DRIVE_MS && suspectSince < 0) { suspectSince = t; suspectPushed = true }
        return driving
    }

    // How much |f| would exceed g if a tilt of `deg` came from a horizontal acceleration: g·(1/cos − 1).
    private fun fakeTiltExcess(deg: Float): Float =
        refG0 * (1f / cos(Math.toRadians(deg.toDouble())).toFloat() - 1f)

    private fun deviationFromBase(): Float {
        val dx = m.ax - baseX; val dy = m.ay - baseY; val dz = m.az - baseZ
        return sqrt(dx*dx + dy*dy + dz*dz)
    }

    // Double integration of the deviation from the rest vector, split into along-gravity and horizontal parts.
    class Integrator {
        private var bx = 0f; private var by = 0f; private var bz = 0f   // reference
        private var ux = 0f; private var uy = 0f; private var uz = 0f   // unit vector of the reference
        private var px = 0f; private var py = 0f; private var pz = 0f   // horizontal position
        private var vx = 0f; private var vy = 0f; private var vz = 0f   // horizontal velocity
        var vUp = 0f                                                    // lift velocity and position
            private set
        var up = 0f
            private set
        private var last = 0L; private var startT = 0L
        private var restAlong = MotionProcessor.G                       // length of the reference vector

        fun start(restX: Float, restY: Float, restZ: Float, m: MotionProcessor) {
            // The floor on the length avoids dividing by zero for a zero vector.
            bx = restX; by = restY; bz = restZ; restAlong = sqrt(restX*restX + restY*restY + restZ*restZ).coerceAtLeast(0.001f)
            ux = bx / restAlong; uy = by / restAlong; uz = bz / restAlong
            last = m.lastSampleAt; startT = last
            px = 0f; py = 0f; pz = 0f; vx = 0f; vy = 0f; vz = 0f; vUp = 0f; up = 0f
        }
        fun step(m: MotionProcessor) {
            // Gaps are clamped to 100 ms so a stalled sensor cannot inflate velocity, and a zero
            // or backward timestamp skips the step.
            val dt = ((m.lastSampleAt - last).coerceIn(0, 100) / 1000f); last = m.lastSampleAt
            if (dt <= 0f) return
            val dx = m.ax - bx; val dy = m.ay - by; val dz = m.az - bz
            val along = dx*ux + dy*uy + dz*uz
            // up is positive along the rest vector.
            vUp += along * dt; up += vUp * dt
            val hx = dx - along*ux; val hy = dy - along*uy; val hz = dz - along*uz
            vx += hx*dt; vy += hy*dt; vz += hz*dt
            px += vx*dt; py += vy*dt; pz += vz*dt
        }
        // Treats the final velocity as drift that grew linearly, which adds v·T/2 to the position.
        fun correctedHorizontalCm(): Float {
            val total = (last - startT) / 1000f
            // With a final velocity of 0.1 m/s over a 2 s burst, 0.1 m (10 cm) is removed from
            // that axis.
            val cx = px - vx*total/2f; val cy = py - vy*total/2f; val cz = pz - vz*total/2f
            return sqrt(cx*cx + cy*cy + cz*cz) * 100f
        }
    }

    companion object {
        const val BODY_DEG = 0.15f
        const val BURST_CAP_MS = 3_000L
        const val BURST_START = 0.15f
        const val CREEP_DEG = 0.15f
        const val DRIVE_ACCEL = 0.2f
        const val DRIVE_CONFIRM_MS = 5_000L
        const val DRIVE_MS = 2_000L
        const val HELD_DEG = 6f
        const val HELD_MS = 3_000L
        const val LATCH_FLAT_DEG = 20f
        const val LATCH_SETTLE_MS = 2_500L
        const val LIFT_CM = 3f
        const val LIFT_WINDOW_MS = 1_000L
        const val OWN_BUZZ_SETTLE_MS = 1_500L
        const val OWN_VIBRATION_MS = 500L
        const val PARKED_MS = 30_000L
        const val POSE_DEG = 8f
        const val SLIDE_CM = 5f
        const val SUSPECT_MS = 10_000L
        const val TABLE_FLAT_DEG = 10f
        const val TABLE_REST_MS = 3_000L
        const val TILT_DEG = 10f
        const val TILT_GATE = 0.08f
        const val TILT_HOLD_MS = 300L
        const val UNCOVER_MOTION_DEG = 3f
        const val UNCOVER_MOTION_MS = 1_000L
        const val VEHICLE_IDLE_MS = 3_000L
        const val VEHICLE_PUSH_MS = 1_500L
        const val VEHICLE_SIGMA = 0.12f
        const val VEHICLE_STEADY_DEG = 1f
        const val VEHICLE_VIBRATION_MS = 3_000L
    }

}
