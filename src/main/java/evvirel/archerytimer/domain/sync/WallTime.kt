package evvirel.archerytimer.domain.sync

import kotlinx.serialization.Serializable

/**
 * A point in wall time, in seconds since the epoch.
 */
@Serializable
data class WallTime(val seconds: Double)
