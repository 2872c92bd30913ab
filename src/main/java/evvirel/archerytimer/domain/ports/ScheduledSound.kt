package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.session.Sound

/**
 * A [sound] to play [secondsFromNow] seconds after it is scheduled.
 */
data class ScheduledSound(val secondsFromNow: Double, val sound: Sound)
