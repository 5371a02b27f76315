package com.fenvobex.pocketguard

import kotlin.math.PI
import kotlin.math.sign
import kotlin.math.sin

/** Synthesized alert tones as 16-bit PCM at SAMPLE_RATE. */
object Tones {
    const val SAMPLE_RATE = 44100

    fun beeps(): ShortArray {
        // The beeps and gaps fill 2 × (6615 + 4410) = 22050 samples. The rest of the array keeps
        // its zero start value, which plays as silence.
        val samples = ShortArray(37484)
        var i = 0
        repeat(2) {
            // 150 ms beep at 1200 Hz.
            for (n in 0 until (SAMPLE_RATE * 0.15).toInt()) {
                // An amplitude of 0.8 keeps the peaks below Short range.
                samples[i++] = (sin(n * (2 * PI * 1200) / SAMPLE_RATE) * 0.8 * Short.MAX_VALUE).toInt().toShort()
            }
            // Brief gap before the next beep.
            i += (SAMPLE_RATE * 0.1).toInt()
        }
        return samples
    }

    /** A whistle around 3 kHz with a 25 Hz vibrato, followed by silence up to SOS_PERIOD_MS. */
    fun sos(): ShortArray {
        // The Long math multiplies before dividing, so there is no early truncation: 44100 × 3000
        // / 1000 = 132300 samples, of which the whistle takes 52920.
        val samples = ShortArray((SAMPLE_RATE * SOS_PERIOD_MS / 1000).toInt())
        val whistle = (SAMPLE_RATE * SOS_WHISTLE_MS / 1000).toInt()
        var phase = 0.0
        for (i in 0 until whistle) {
            val t = i.toDouble() / SAMPLE_RATE
            // Phase is summed sample by sample, so the changing frequency never jumps the
            // waveform.
            phase += (3000 + 250 * sin(t * (2 * PI * 25))) * (2 * PI) / SAMPLE_RATE
            // 400-sample fade in and out to avoid clicks.
            val edge = minOf(1.0, minOf(i / 400.0, (whistle - i) / 400.0))
            samples[i] = (sin(phase) * 0.95 * edge * Short.MAX_VALUE).toInt().toShort()
        }
        return samples
    }

    /** One second of a rising-and-falling siren sweep. */
    fun siren(): ShortArray {
        val seconds = 1.0
        val samples = ShortArray((SAMPLE_RATE * seconds).toInt())
        var phase = 0.0
        for (i in samples.indices) {
            val t = i.toDouble() / SAMPLE_RATE
            // Triangle sweep 700→1600Hz.
            val warble = (if (t / seconds < 0.5) t / seconds * 2 else 2 * (1 - t / seconds))
            phase += 2 * PI * (700 + 900 * warble) / SAMPLE_RATE
            // Part sine, part square for a harsher tone.
            val raw = sin(phase)
            // 0.7 × raw + 0.3 × sign stays within [-1, 1]. With the 0.95 factor it never overflows
            // a Short.
            val clipped = (0.7 * raw + raw.sign * 0.3)
            samples[i] = (clipped * 0.95 * Short.MAX_VALUE).toInt().toShort()
        }
        return samples
    }

    const val SOS_PERIOD_MS = 3000L

    const val SOS_WHISTLE_MS = 1200L
}
