package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PeerDescriptor

/**
 * Maps a discovered [PeerDescriptor] to a network [Endpoint] to connect to, or null
 * if it cannot currently be resolved.
 */
interface EndpointResolver {
    /**
     * The only required member; the default [endpoints] wraps its result in a list of at most one
     * entry.
     */
    suspend fun endpoint(peer: PeerDescriptor): Endpoint?

    /**
     * Every network endpoint worth trying for [peer], best first. The default is just
     * the result of [endpoint], if any.
     */
    suspend fun endpoints(peer: PeerDescriptor): List<Endpoint> =
        listOfNotNull(endpoint(peer))
}
