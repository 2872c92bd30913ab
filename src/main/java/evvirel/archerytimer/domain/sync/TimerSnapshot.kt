package evvirel.archerytimer.domain.sync

import kotlinx.serialization.Serializable

/**
 * What is on the timer: its phase and the seconds remaining, [at] a time.
 */
@Serializable
data class TimerSnapshot(val phase: String, val remainingSeconds: Double, val at: WallTime)
