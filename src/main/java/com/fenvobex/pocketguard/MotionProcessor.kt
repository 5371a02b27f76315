package com.fenvobex.pocketguard

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * MotionProcessor — a pure state machine for phone-motion physics with no
 * Android dependencies and no I/O. An engine feeds it (timestamp, accel)
 * samples; it tracks a smoothed gravity vector plus fast and slow axes,
 * jolts, kicks, free falls, step gait and rest windows, and reports them as
 * OR'd [Event] flags from [onSample].
 *
 * Rest is judged over a rolling window of [REST_FRAMES] frames of
 * [FRAME_MS] each: the total σ must stay under [restSigma] and the per-axis
 * range under a noise-floor-derived ceiling. A sample gap above
 * [GAP_RESET_MS] (or a timestamp going backwards) re-seeds the state.
 */
class MotionProcessor {

    /** One-shot events fired from [onSample]. OR'd together when several
     *  fire on the same sample. */
    object Event {
        /** A frame closed. */
        const val FRAME = 1
        /** |magnitude − g₀| reached [JOLT]. */
        const val JOLT = 2
        /** Free fall: magnitude < [FREE_FALL] for ≥ [FREE_FALL_MS]. */
        const val FALL = 4
        /** Free fall whose onset followed a kick within [KICK_WINDOW_MS].
         *  Reported instead of [FALL]. */
        const val HOP = 8
        /** Rest window reached. */
        const val REST_START = 16
        /** Rest ended. */
        const val REST_END = 32
    }

    // ---- tunables ------------------------------------------------------------
    companion object {
        /** Fast/slow axis smoothing time constants (ms). */
        const val FAST_TAU_MS = 150f
        const val SLOW_TAU_MS = 2000f
        /** Gravity vector smoothing time constant (ms). */
        const val GRAVITY_TAU_MS = 400f
        /** Gravity update gate: only samples whose magnitude is within this
         *  band of g₀ update the gravity vector. */
        const val GRAVITY_GATE = 1.5f
        /** Jolt threshold on |magnitude − g₀|. */
        const val JOLT = 2.5f
        /** Kick threshold on magnitude − g₀. */
        const val KICK = 5f
        /** A free fall starting this soon after a kick is reported as a HOP. */
        const val KICK_WINDOW_MS = 60L
        /** Free-fall: magnitude below this... */
        const val FREE_FALL = 3f
        /** ...held this long triggers FALL. */
        const val FREE_FALL_MS = 100L
        /** Rest geometry: window length in frames and the bounds of the
         *  flatness (σ) threshold. */
        const val REST_FRAMES = 10
        const val REST_SIGMA_MAX = 0.06f
        const val REST_SIGMA_MIN = 0.04f
        /** Bounds of the total-range ceiling of a rest window. */
        const val REST_RANGE_MAX = 0.5f
        const val REST_RANGE = 0.3f
        /** Frame length. */
        const val FRAME_MS = 100L
        /** Gap beyond which cadence is considered broken and state re-seeded. */
        const val GAP_RESET_MS = 500L
        /** STEP_* — step-impact gait rhythm. magnitude − g₀ ≥ STEP_IMPACT
         *  starts a step candidate; a step counts when it lands at least
         *  STEP_MIN_MS after the previous one. */
        const val STEP_IMPACT = 1.5f
        const val STEP_MIN_MS = 280L
        /** A step landing more than STEP_MAX_MS after the previous one
         *  restarts the step run. */
        const val STEP_MAX_MS = 770L
        /** Walking holds this long after the last gait step. */
        const val GAIT_HOLD_MS = 1500L
        /** Standard gravity. */
        const val G = 9.81f

        /** Angle (degrees) between two vectors; 0 when either is ~zero. */
        fun angle(x1: Float, y1: Float, z1: Float, x2: Float, y2: Float, z2: Float): Float {
            val m1 = sqrt(x1 * x1 + y1 * y1 + z1 * z1)
            val m2 = sqrt(x2 * x2 + y2 * y2 + z2 * z2)
            // Guards the division for near-zero vectors.
            if (m1 < 1e-6f || m2 < 1e-6f) return 0f
            // Rounding can push the cosine slightly past ±1, where acos returns NaN.
            val c = ((x1 * x2 + y1 * y2 + z1 * z2) / (m1 * m2)).coerceIn(-1f, 1f)
            return Math.toDegrees(acos(c).toDouble()).toFloat()
        }

        /** Exponential smoothing factor for an arbitrary sample interval —
         *  cadence agnostic by construction. */
        private fun alpha(dtMs: Long, tauMs: Float): Float =
            1f - exp(-dtMs / tauMs)
    }

    // ---- public state -----------------------------------------------------------
    var hasData = false; private set
    var atRest = false; private set
    var lastSampleAt = 0L; private set
    var lastSigma = 0f; private set
    var restSince = 0L; private set
    /** Mean axes of the most recent still window (seeded by the first
     *  sample). */
    var restX = 0f; private set
    var restY = 0f; private set
    var restZ = 0f; private set
    /** Samples aggregated into that still window. */
    var windowSamples = 0; private set

    /** Magnitude of the latest sample. */
    var magnitude = G; private set

    /** Expected gravity magnitude for this phone, learned only inside still
     *  windows. */
    var g0 = G; private set

    /** Vertical deviation = magnitude − g₀. */
    val vertical: Float get() = magnitude - g0
    /** Flatness threshold: σ cap tracks 2× the learned noise floor, clamped
     *  to [REST_SIGMA_MIN, REST_SIGMA_MAX]. */
    val restSigma: Float get() =
        (noiseFloor * 2f).coerceIn(REST_SIGMA_MIN, REST_SIGMA_MAX)
    /** Time of the last jolt. */
    var lastJoltAt = Long.MIN_VALUE / 2; private set
    /** Time of the last step judged to be gait. */
    var lastGaitAt = Long.MIN_VALUE / 2; private set

    /** Still-phone noise floor σ: the lowest window σ seen (never below
     *  0.002); it only ever moves down. */
    var noiseFloor = 0.06f; private set

    // ---- latest sample's axes ------------------------------------------------
    var ax = 0f; private set
    var ay = 0f; private set
    var az = 0f; private set

    // ---- gravity vector — smoothed, gated ---------------------------------------
    var gx = 0f; private set
    var gy = 0f; private set
    var gz = 0f; private set

    // ---- fast/slow axes ---------------------------------------------------------
    var fx = 0f; private set
    var fy = 0f; private set
    var fz = 0f; private set
    var sx = 0f; private set
    var sy = 0f; private set
    var sz = 0f; private set

    // ---- current frame aggregates -----------------------------------------------
    private var frameStart = 0L
    private var frameN = 0
    private var frameSx = 0.0
    private var frameSy = 0.0
    private var frameSz = 0.0
    private var frameSxx = 0.0
    private var frameSyy = 0.0
    private var frameSzz = 0.0
    private var frameSm = 0.0
    private var curMinX = 0f
    private var curMaxX = 0f
    private var curMinY = 0f
    private var curMaxY = 0f
    private var curMinZ = 0f
    private var curMaxZ = 0f

    // ---- closed frames + rest geometry ------------------------------------------
    private val minX = FloatArray(REST_FRAMES)
    private val maxX = FloatArray(REST_FRAMES)
    private val minY = FloatArray(REST_FRAMES)
    private val maxY = FloatArray(REST_FRAMES)
    private val minZ = FloatArray(REST_FRAMES)
    private val maxZ = FloatArray(REST_FRAMES)
    private val sumN = IntArray(REST_FRAMES)
    private val sumX = DoubleArray(REST_FRAMES)
    private val sumY = DoubleArray(REST_FRAMES)
    private val sumZ = DoubleArray(REST_FRAMES)
    private val sumXX = DoubleArray(REST_FRAMES)
    private val sumYY = DoubleArray(REST_FRAMES)
    private val sumZZ = DoubleArray(REST_FRAMES)
    private val sumM = DoubleArray(REST_FRAMES)
    private var frameIndex = 0
    private var frames = 0   // closed frames so far, up to REST_FRAMES

    // ---- falls + step-impact gait ------------------------------------------------
    private var lastKickAt = Long.MIN_VALUE / 2
    private var falling = false
    private var fallStart = 0L
    private var fallReported = false
    // Step-impact train: candidate timing + finished-step history.
    private var inImpact = false
    private var impactPeak = 0f
    private var impactPeakAt = 0L
    private var stepCount = 0
    private val stepTimes = LongArray(5) // last finished-step timestamps
    /** True when the last gait step was within [GAIT_HOLD_MS] of [now]. */
    fun walking(now: Long) = now - lastGaitAt <= GAIT_HOLD_MS
    /** Walking observed within an arbitrary [ms] window of [now]. */
    fun walkedWithin(now: Long, ms: Long) = now - lastGaitAt <= ms

    /** Angle (degrees) from the fast axis to a candidate vector. */
    fun fastAngleTo(x: Float, y: Float, z: Float): Float = angle(fx, fy, fz, x, y, z)

    /** Angle (degrees) from the smoothed gravity vector to a candidate vector. */
    fun gravityAngleTo(x: Float, y: Float, z: Float): Float = angle(gx, gy, gz, x, y, z)

    /** Reset transient state. */
    fun reset() {
        // Clears only flags and counters; g₀, the noise floor, smoothed vectors and gait and jolt
        // times survive. With atRest cleared here, the next sample re-seeds without reporting
        // REST_END.
        hasData = false
        atRest = false
        frames = 0
        frameN = 0
        falling = false
        stepCount = 0
        inImpact = false
    }

    /**
     * Feed one accel sample. Returns OR'd [Event] flags.
     */
    fun onSample(t: Long, x: Float, y: Float, z: Float): Int {
        var ev = 0
        val mag = sqrt(x * x + y * y + z * z)

        // First sample, a gap beyond GAP_RESET_MS or a timestamp going
        // backwards: re-seed the frame and counters.
        val reRegGlitch = hasData && t - lastSampleAt > GAP_RESET_MS
        if (!hasData || reRegGlitch || t < lastSampleAt) {
            if (!hasData) {
                // First ever sample seeds the axes.
                gx = x; gy = y; gz = z
                fx = x; fy = y; fz = z
                sx = x; sy = y; sz = z
                restX = x; restY = y; restZ = z
            }
            // A rest in progress is reported as ended.
            ev = if (atRest) Event.REST_END else 0
            atRest = false
            // Ring slots keep old data, but with frames at 0 rest needs ten fresh closes. Those
            // closes rewrite every slot before windowStill is consulted.
            frames = 0
            startFrame(t, x, y, z)
            hasData = true
            falling = false
            stepCount = 0
        }

        // Re-seeds leave lastSampleAt stale, so the interval is clamped. A backwards timestamp
        // gives 0 and skips all smoothing, and a long gap counts as 500 ms (fast alpha ≈ 0.96). On
        // the first sample the axes were just seeded to x, y, z, so the clamped value changes
        // nothing.
        val deltaMs = (t - lastSampleAt).coerceIn(0L, GAP_RESET_MS)
        lastSampleAt = t
        ax = x; ay = y; az = z
        magnitude = mag

        // ---- smoothing: cadence-derived alphas --------------------------------
        // Gravity learns only near g₀.
        if (abs(mag - g0) <= GRAVITY_GATE && deltaMs > 0) {
            val a = alpha(deltaMs, GRAVITY_TAU_MS)
            gx += a * (x - gx); gy += a * (y - gy); gz += a * (z - gz)
        }
        if (deltaMs > 0) {
            // At a 100 ms interval, fast alpha = 1 − e^(−100/150) ≈ 0.49, slow ≈ 0.049 and gravity
            // ≈ 0.22.
            val af = alpha(deltaMs, FAST_TAU_MS)
            fx += af * (x - fx); fy += af * (y - fy); fz += af * (z - fz)
            val asl = alpha(deltaMs, SLOW_TAU_MS)
            sx += asl * (x - sx); sy += asl * (y - sy); sz += asl * (z - sz)
        }

        // ---- instantaneous detectors off the true magnitude ---------------------
        val deviation = abs(mag - g0)
        if (deviation >= JOLT) {
            lastJoltAt = t
            ev = ev or Event.JOLT
        }
        // Signed, so only upward spikes count as kicks, while jolts use the absolute deviation.
        if (mag - g0 >= KICK) lastKickAt = t

        // FALL or HOP fires at most once per fall, on the first sample at least 100 ms after
        // onset. Any sample at or above FREE_FALL ends the fall.
        if (mag < FREE_FALL) {
            if (!falling) {
                falling = true
                fallReported = false
                fallStart = t
            } else if (!fallReported && t - fallStart >= FREE_FALL_MS) {
                fallReported = true
                // A free fall that starts right after a kick is a hop.
                ev = ev or if (fallStart - lastKickAt <= KICK_WINDOW_MS) Event.HOP else Event.FALL
            }
        } else {
            falling = false
        }

        trackSteps(t, mag)

        // ---- frame handoff at FRAME_MS ----------------------------------------
        if (t - frameStart >= FRAME_MS) {
            ev = ev or closeFrame(t)
            startFrame(t, x, y, z)
        }
        addToFrame(x, y, z, mag)
        return ev
    }

    // ---- step-impact gait train -------------------------------------------------
    private fun trackSteps(t: Long, mag: Float) {
        val impactDev = mag - g0
        // A step is judged only when magnitude falls back below the threshold. Its time is the
        // peak's, not the exit's.
        if (impactDev >= STEP_IMPACT) {
            // Keep the rising peak of the current impact.
            if (!inImpact || impactDev > impactPeak) {
                if (!inImpact) inImpact = true
                impactPeak = impactDev
                impactPeakAt = t
            }
        } else if (inImpact) {
            inImpact = false
            // With no prior step the sentinel makes span exceed STEP_MAX_MS, so the first impact
            // starts a run at slot 0.
            val prevAt = if (stepCount > 0) stepTimes[(stepCount - 1) % stepTimes.size]
                         else Long.MIN_VALUE / 2
            val span = impactPeakAt - prevAt
            // Rejected impacts are dropped entirely and don't move the previous-step time.
            if (span >= STEP_MIN_MS) {   // impacts too close to the previous step don't count
                if (span > STEP_MAX_MS) stepCount = 0   // run broke: restart
                // This is a five-slot ring indexed by stepCount. The coherence check reads only
                // the last four entries, all from the current run since a break resets stepCount.
                // Each interval within a run lies in 280..770 ms.
                stepTimes[stepCount % stepTimes.size] = impactPeakAt
                stepCount++
                if (stepCount >= 4) {
                    var minS = Long.MAX_VALUE; var maxS = 0L
                    for (i in 1..3) {
                        val d = stepTimes[(stepCount - i) % stepTimes.size] -
                                stepTimes[(stepCount - i - 1) % stepTimes.size]
                        minS = minOf(minS, d); maxS = maxOf(maxS, d)
                    }
                    // The last three intervals are gait when they agree
                    // within 25% (max ≤ min×1.25).
                    val coherent = maxS <= minS * 1.25f + 1
                    // Walking is anchored to the step's peak time.
                    if (coherent) lastGaitAt = impactPeakAt
                }
            }
        }
    }

    // ---- frame plumbing ----------------------------------------------------------
    private fun startFrame(t: Long, x: Float, y: Float, z: Float) {
        frameStart = t
        frameN = 0
        frameSx = 0.0; frameSy = 0.0; frameSz = 0.0
        frameSxx = 0.0; frameSyy = 0.0; frameSzz = 0.0
        frameSm = 0.0
        curMinX = x; curMaxX = x
        curMinY = y; curMaxY = y
        curMinZ = z; curMaxZ = z
    }

    private fun addToFrame(x: Float, y: Float, z: Float, m: Float) {
        frameN++
        frameSx += x; frameSy += y; frameSz += z
        // Converting before multiplying squares in Double. The sums stay in Double to limit
        // cancellation in E[x²]−E[x]².
        frameSxx += x * x.toDouble()
        frameSyy += y * y.toDouble()
        frameSzz += z * z.toDouble()
        frameSm += m
        curMinX = minOf(curMinX, x)
        curMaxX = maxOf(curMaxX, x)
        curMinY = minOf(curMinY, y)
        curMaxY = maxOf(curMaxY, y)
        curMinZ = minOf(curMinZ, z)
        curMaxZ = maxOf(curMaxZ, z)
    }

    /** Close the current frame into the ring, update rest state. Returns
     *  FRAME, plus REST_START or REST_END on a rest edge. */
    private fun closeFrame(t: Long): Int {
        // Writes no ring slot and doesn't count toward the window.
        if (frameN == 0) return Event.FRAME   // empty frame
        sumN[frameIndex] = frameN
        sumX[frameIndex] = frameSx; sumY[frameIndex] = frameSy; sumZ[frameIndex] = frameSz
        sumXX[frameIndex] = frameSxx; sumYY[frameIndex] = frameSyy; sumZZ[frameIndex] = frameSzz
        sumM[frameIndex] = frameSm
        minX[frameIndex] = curMinX; maxX[frameIndex] = curMaxX
        minY[frameIndex] = curMinY; maxY[frameIndex] = curMaxY
        minZ[frameIndex] = curMinZ; maxZ[frameIndex] = curMaxZ
        frameIndex = (frameIndex + 1) % REST_FRAMES
        if (frames < REST_FRAMES) frames++

        val resting = frames == REST_FRAMES && windowStill()
        return when {
            resting && !atRest -> {
                atRest = true
                restSince = t
                // While rest holds, every later frame reruns windowStill. The rest axes and g₀
                // keep updating, but restSince doesn't move.
                Event.FRAME or Event.REST_START   // windowStill() captured the rest axes
            }
            !resting && atRest -> {
                atRest = false
                Event.FRAME or Event.REST_END
            }
            else -> Event.FRAME
        }
    }

    /** Geometry-only rest test over the whole window; when still, captures
     *  the mean axes and learns g₀. */
    private fun windowStill(): Boolean {
        var lx = Float.MAX_VALUE; var hx = -Float.MAX_VALUE
        var ly = Float.MAX_VALUE; var hy = -Float.MAX_VALUE
        var lz = Float.MAX_VALUE; var hz = -Float.MAX_VALUE
        var sumCount = 0
        var tx = 0.0; var ty = 0.0; var tz = 0.0
        var txx = 0.0; var tyy = 0.0; var tzz = 0.0
        var tm = 0.0
        // Sums all slots. Their contents only form one window once frames reaches REST_FRAMES,
        // which closeFrame checks first.
        for (i in 0 until REST_FRAMES) {
            sumCount += sumN[i]
            tx += sumX[i]; ty += sumY[i]; tz += sumZ[i]
            txx += sumXX[i]; tyy += sumYY[i]; tzz += sumZZ[i]
            tm += sumM[i]
            lx = minOf(lx, minX[i]); hx = maxOf(hx, maxX[i])
            ly = minOf(ly, minY[i]); hy = maxOf(hy, maxY[i])
            lz = minOf(lz, minZ[i]); hz = maxOf(hz, maxZ[i])
        }
        // Below 3 samples the σ estimate means little, so such a window is never still.
        if (sumCount < 3) return false   // too few samples
        val nC = sumCount.toDouble()
        // Rounding in E[x²]−E[x]² can go slightly negative, hence the clamp to 0 before the square
        // root.
        val mx = tx / nC; val my = ty / nC; val mz = tz / nC
        // Total σ: per-axis variances E[x²]−E[x]² summed.
        val sigma = sqrt(
            ((txx / nC - mx * mx) + (tyy / nC - my * my) + (tzz / nC - mz * mz))
                .coerceAtLeast(0.0)
        ).toFloat()
        val range = maxOf(hx - lx, hy - ly, hz - lz)
        // Every full window updates lastSigma and the noise floor before the still test, whether
        // or not it passes.
        lastSigma = sigma

        // The noise floor only learns downward.
        noiseFloor = minOf(noiseFloor, sigma.coerceAtLeast(0.002f))

        // Still: σ under the flatness threshold and the per-axis range under
        // a ceiling derived from the noise floor.
        val settled = (noiseFloor * 6f).coerceIn(REST_RANGE, REST_RANGE_MAX)
        // The noise floor starts at 0.06 and only falls, so the σ cap spans 0.04..0.06 and the
        // range ceiling 0.3..0.36. A floor of 0.06 gives cap 0.06 and ceiling 0.36; a floor of
        // 0.01 gives cap 0.04 and ceiling 0.3.
        val genuine = sigma <= restSigma && range <= settled
        if (!genuine) return false
        windowSamples = sumCount
        // g₀ below is the mean of sample magnitudes, not the magnitude of the mean axes, clamped
        // to 9..10.6.
        restX = mx.toFloat(); restY = my.toFloat(); restZ = mz.toFloat()
        // Learn g₀ at rest only.
        g0 = (tm / nC).toFloat().coerceIn(9f, 10.6f)
        return true
    }
}
