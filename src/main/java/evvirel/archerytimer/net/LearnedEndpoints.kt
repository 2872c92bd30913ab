package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PairingLink
import kotlin.uuid.Uuid

/**
 * Endpoints learned for hosts, by stable host id. Thread-safe: every
 * access goes through one lock.
 */
class LearnedEndpoints {
    private val lock = Any()
    /**
     * A null value means the id is known but has no endpoint, which differs from an absent id.
     */
    private val byId = linkedMapOf<Uuid, Endpoint?>()

    /** Record — or forget — the endpoint a host id announced. */
    fun remember(id: Uuid, endpoint: Endpoint?) {
        synchronized(lock) { byId[id] = endpoint }
    }

    /** Record a pairing link's embedded address (a `null` endpoint if
     *  it carries none). */
    fun remember(link: PairingLink) {
        remember(link.id, link.address?.let { Endpoint(it.first, it.second) })
    }

    /** Drop and return whatever was recorded for [id]. */
    fun forget(id: Uuid): Endpoint? = synchronized(lock) { byId.remove(id) }

    /**
     * True even when the recorded endpoint is null, unlike get.
     */
    fun knows(id: Uuid): Boolean = synchronized(lock) { byId.containsKey(id) }

    operator fun get(id: Uuid): Endpoint? = synchronized(lock) { byId[id] }
}
