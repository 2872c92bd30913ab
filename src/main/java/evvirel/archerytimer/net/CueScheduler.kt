package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.session.Sound
import kotlin.math.roundToLong

/**
 * Debounced, pre-scheduled cue output. `play` fires immediately but drops a *voice*
 * cue that arrives too soon after the previous one. `preschedule` queues a list of
 * future-dated sounds on [timer], relative to the timer's own clock.
 *
 * A new `preschedule` first cancels the previous batch so schedules never stack.
 */
class CueScheduler(
    private val timer: CueTimer,
    private val output: (Sound) -> Unit,
    private val voiceDebounceMillis: Long = VOICE_DEBOUNCE_MILLIS,
) {
    // Tokens are batches; one instance per preschedule lets [cancelScheduled] drop a
    // whole batch at once.
    private class Batch

    private val lock = Any()
    private var lastVoiceAt: Long? = null
    private var batch = Batch()

    /** Fire a cue now, gated by the voice debounce. */
    fun play(sound: Sound) {
        // Same clock that prescheduled cues are anchored to.
        if (!admit(sound, timer.nowMillis())) return
        output(sound)
    }

    /**
     * Cancel any pending schedule and queue [scheduled] relative to now, anchored to the
     * timer's clock. Entries that are not in the future are skipped. Each cue goes
     * through [play] when it fires, so the voice debounce still applies.
     */
    fun preschedule(scheduled: List<ScheduledSound>) {
        // Cancel and swap together under the lock, so [fire] compares against exactly one current
        // batch.
        val token = synchronized(lock) {
            timer.cancel(batch)
            Batch().also { batch = it }
        }
        // One clock reading anchors every entry; 2.5 s becomes now + 2500 ms.
        val now = timer.nowMillis()
        scheduled.forEach { s ->
            if (s.secondsFromNow > 0) {
                val atMillis = now + (s.secondsFromNow * 1000).roundToLong()
                timer.postAt(atMillis, token) { fire(token, s.sound) }
            }
        }
    }

    /** Drop any pending schedule. */
    fun cancelScheduled() = synchronized(lock) {
        timer.cancel(batch)
        batch = Batch()
    }

    /**
     * The token check drops a cue that still runs after its batch was replaced.
     */
    private fun fire(token: Batch, sound: Sound) {
        // Ignore cues from a batch that has since been replaced.
        val current = synchronized(lock) { token === batch }
        if (current) play(sound)
    }

    /**
     * Only Sound.voice is gated; the first always passes. Dropped cues don't restart the window:
     * at 600 ms, voices at 0, 400, 700 play, drop, play.
     */
    private fun admit(sound: Sound, now: Long): Boolean {
        if (sound !is Sound.voice) return true
        synchronized(lock) {
            val last = lastVoiceAt
            return if (last == null || now - last >= voiceDebounceMillis) {
                lastVoiceAt = now
                true
            } else {
                false
            }
        }
    }

    companion object {
        /** Minimum spacing between voice cues, in milliseconds. */
        const val VOICE_DEBOUNCE_MILLIS = 600L
    }
}
