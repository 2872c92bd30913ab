/*
 * Drives CueScheduler with a hand-run clock to check two rules. A spoken cue that comes too soon
 * after the last spoken one is dropped. Prescheduled cues are posted relative to now, and each
 * batch wholly replaces the one before it. The fake timer records each post with its token, so the
 * tests can fire actions by hand and see what cancellation removed.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.session.Sound
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CueSchedulerTest {
    /** A clock and posts that the test drives by hand. */
    private class HandTimer : CueTimer {
        var now = 0L
        val posts = mutableListOf<Triple<Long, Any, () -> Unit>>()

        override fun nowMillis() = now

        override fun postAt(atMillis: Long, token: Any, action: () -> Unit) {
            posts += Triple(atMillis, token, action)
        }

        override fun cancel(token: Any) {
            // Tokens match by identity, so the scheduler must cancel with the very object it
            // posted.
            posts.removeAll { it.second === token }
        }
    }

    private val timer = HandTimer()
    private val played = mutableListOf<Sound>()
    private val cues = CueScheduler(timer, { played += it })

    @Test
    fun `voice cues too close together are dropped, whistles never`() {
        // "b" is dropped 400 ms after "a", yet "c" is kept at 700 ms. That only holds if the gap
        // is measured from the last voice played, not from the dropped one or the whistle.
        for ((at, sound) in listOf(0L to Sound.voice("a"), 400L to Sound.voice("b"), 500L to Sound.whistle(1), 700L to Sound.voice("c"))) {
            timer.now = at
            cues.play(sound)
        }
        assertEquals(listOf(Sound.voice("a"), Sound.whistle(1), Sound.voice("c")), played)
    }

    @Test
    fun `future cues are queued from now, and a replaced batch is dropped`() {
        timer.now = 1000
        cues.preschedule(
            listOf(ScheduledSound(2.5, Sound.voice("go")), ScheduledSound(0.0, Sound.whistle(1)), ScheduledSound(1.0, Sound.whistle(2))),
        )
        // 2.5 s from 1000 ms gives 3500 and 1.0 s gives 2000. The 0.0 s whistle, due at now, is
        // neither posted nor played, and posts keep the batch's order rather than time order.
        assertEquals(listOf(3500L, 2000L), timer.posts.map { it.first })
        // Kept to fire after its batch has been replaced.
        val stale = timer.posts.first().third

        cues.preschedule(listOf(ScheduledSound(1.0, Sound.whistle(3))))
        assertEquals(listOf(2000L), timer.posts.map { it.first })
        // The stale action plays nothing, as the final played list shows.
        stale()
        timer.posts.single().third()
        assertEquals(listOf<Sound>(Sound.whistle(3)), played)

        // Clears every pending post.
        cues.cancelScheduled()
        assertTrue(timer.posts.isEmpty())
    }
}
