package evvirel.archerytimer.domain.sync

import kotlinx.serialization.Serializable

/**
 * A clock probe: when the remote [sent] it, and when the host [received] and [replied] to it.
 */
@Serializable
data class ClockProbe(
    val sent: WallTime,
    val received: WallTime? = null,
    val replied: WallTime? = null,
)
