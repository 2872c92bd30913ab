/*
 * Describes a host as discovery found it; Kind maps the advertised raw string back to an enum
 * entry.
 */
package evvirel.archerytimer.domain.sync

import kotlin.uuid.Uuid

/**
 * A host that a remote can connect to, as discovery found it.
 */
data class PeerDescriptor(
    val id: Uuid,
    val name: String,
    val kind: Kind,
    val transport: Transport,
    val busy: Boolean,
) {
    /** The device type a host advertises under TXT `kind`. */
    enum class Kind(val raw: String, val displayName: String) {
        android("android", "Android"),
        unknown("unknown", "Unknown"),
        ;

        companion object {
            /**
             * An exact, case-sensitive match on raw, so "Android" gives null, not android.
             */
            fun fromRaw(raw: String): Kind? = entries.firstOrNull { it.raw == raw }
        }
    }

    /** How the host is reached. */
    enum class Transport { localNetwork }
}
