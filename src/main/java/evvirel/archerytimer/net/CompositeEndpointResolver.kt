package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PeerDescriptor
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Tries live discovery first and falls back to an address remembered for the peer
 * ([LearnedEndpoints]).
 *
 * Discovery is tried first without waiting. Only when it has nothing yet and the peer
 * is known to [learned] does the resolver keep polling discovery: for [withAddress]
 * when a learned address exists, or for [withoutAddress] when the peer is known but
 * has no address. The learned address is always appended last, even when discovery
 * answered.
 */
class CompositeEndpointResolver(
    private val discovery: EndpointResolver,
    private val learned: LearnedEndpoints,
    private val withAddress: Duration = 1500.milliseconds,
    private val withoutAddress: Duration = 5.seconds,
    private val poll: Duration = 250.milliseconds,
) : EndpointResolver {

    /**
     * Suspends as long as [endpoints] may; gives discovery's best result when present, else the
     * learned address.
     */
    override suspend fun endpoint(peer: PeerDescriptor): Endpoint? =
        endpoints(peer).firstOrNull()

    override suspend fun endpoints(peer: PeerDescriptor): List<Endpoint> {
        // Discovery is tried immediately, no waiting.
        var found = discovery.endpoints(peer)
        // If discovery has nothing yet for a known peer, poll it every [poll] until it
        // answers or the wait runs out.
        if (found.isEmpty() && learned.knows(peer.id)) {
            val wait = if (learned.get(peer.id) != null) withAddress else withoutAddress
            // A timeout ends the loop without throwing; found keeps whatever the last poll
            // returned, possibly empty.
            withTimeoutOrNull(wait) {
                while (found.isEmpty()) {
                    // Sleeps before each retry since the first query already ran; defaults allow
                    // at most six polls within 1500 ms.
                    delay(poll)
                    found = discovery.endpoints(peer)
                }
            }
        }
        // Learned address last, without duplicates.
        return (found + listOfNotNull(learned.get(peer.id))).distinct()
    }
}
