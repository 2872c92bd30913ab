package evvirel.archerytimer.domain.sync

import kotlinx.serialization.Serializable

/**
 * A timer command from a remote and when it was sent.
 */
@Serializable
data class CommandEnvelope(val command: String, val sent: WallTime)
