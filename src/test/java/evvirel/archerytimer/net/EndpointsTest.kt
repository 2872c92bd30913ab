/*
 * Checks how CompositeEndpointResolver merges a live discovery with LearnedEndpoints from pairing
 * links. Discovery answers come first, and a learned address is added only once. A peer the links
 * know is waited for, while an unknown one gets a single query.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PairingLink
import evvirel.archerytimer.domain.sync.PeerDescriptor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking

class EndpointsTest {
    private val id = Uuid.random()
    private val peer = PeerDescriptor(id, "Range 1", PeerDescriptor.Kind.android, PeerDescriptor.Transport.localNetwork, false)
    private val found = Endpoint("127.0.0.1", 5001)
    private val learnedAddress = Endpoint("127.0.0.1", 5002)
    /**
     * Counts discovery queries across calls; tests reset it between resolvers.
     */
    private var queries = 0

    /** Discovery that answers [answer] from its [after]th query on. */
    private fun discovery(after: Int, answer: List<Endpoint>) = object : EndpointResolver {
        override suspend fun endpoint(peer: PeerDescriptor) = endpoints(peer).firstOrNull()

        // Returns nothing until the after-th query, then answer from then on; with after 3, the
        // third call is the first to answer.
        override suspend fun endpoints(peer: PeerDescriptor) = if (++queries >= after) answer else emptyList()
    }

    private fun resolver(discovery: EndpointResolver, learned: LearnedEndpoints) =
        CompositeEndpointResolver(discovery, learned, 100.milliseconds, 1000.milliseconds, 10.milliseconds)

    @Test
    fun `learned endpoints tell a known id without an address from an unknown one`() {
        val learned = LearnedEndpoints()
        // A link without an address still marks the id as known.
        learned.remember(PairingLink(id, null))
        assertTrue(learned.knows(id))
        assertNull(learned[id])
        learned.remember(PairingLink(id, "127.0.0.1" to 5002))
        assertEquals(learnedAddress, learned[id])
        // forget hands back the address it removed.
        assertEquals(learnedAddress, learned.forget(id))
        assertFalse(learned.knows(id))
    }

    @Test
    fun `discovery comes first and the learned address is appended once`() = runBlocking {
        val learned = LearnedEndpoints().apply { remember(id, learnedAddress) }
        // Discovery already lists learnedAddress, so it is not appended a second time.
        assertEquals(listOf(found, learnedAddress), resolver(discovery(1, listOf(found, learnedAddress)), learned).endpoints(peer))
    }

    @Test
    fun `a known peer waits for discovery until the wait runs out, an unknown one does not`() = runBlocking {
        val learned = LearnedEndpoints().apply { remember(id, null) }
        // The peer is known but has no address, so the resolver keeps querying until the third
        // query answers.
        assertEquals(listOf(found), resolver(discovery(3, listOf(found)), learned).endpoints(peer))
        assertEquals(3, queries)

        queries = 0
        learned.remember(id, learnedAddress)
        // Discovery never answers; after several queries the wait runs out and the learned address
        // is used.
        assertEquals(listOf(learnedAddress), resolver(discovery(Int.MAX_VALUE, listOf(found)), learned).endpoints(peer))
        assertTrue(queries > 1)

        queries = 0
        learned.forget(id)
        // An unknown peer gets one query and an empty list, with no waiting.
        assertEquals(emptyList(), resolver(discovery(Int.MAX_VALUE, listOf(found)), learned).endpoints(peer))
        assertEquals(1, queries)
    }
}
