package evvirel.archerytimer.net

import kotlin.uuid.Uuid

/**
 * Who a host presented on the wire: its id, its name and its type tag.
 */
data class HostIdentity(
    val id: Uuid,
    val name: String,
    val kind: String,
)
