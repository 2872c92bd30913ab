package evvirel.archerytimer.domain.sync

import kotlin.uuid.Uuid

/**
 * A link to pair with a host: its id and, when known, its host and port.
 */
data class PairingLink(val id: Uuid, val address: Pair<String, Int>?)
