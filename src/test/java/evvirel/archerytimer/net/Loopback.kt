/*
 * A test harness that wires a real PskHost to a recording advertiser on loopback, with helpers to
 * build remotes, capture flows and poll for conditions. Everything runs in one scope, so closing
 * the harness cancels the host, the remotes' work and every recorder.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PeerDescriptor
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * A host and the caller's parts around it on loopback, for tests: an advertiser that records,
 * a resolver that answers 127.0.0.1 and the host's port, and remotes made as a caller makes them.
 */
class Loopback(failPublish: Boolean = false) : AutoCloseable {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val advertiser = RecordingAdvertiser(failPublish)
    val id: Uuid = Uuid.random()
    val host = PskHost(HostIdentity(id, "Range 1", "android"), advertiser, scope)
    /**
     * Same id as the host, as discovery would describe it.
     */
    val peer = PeerDescriptor(id, "Range 1", PeerDescriptor.Kind.android, PeerDescriptor.Transport.localNetwork, false)

    /** A remote whose discovery answers 127.0.0.1 and [port], the host's by default. */
    fun remote(code: String?, port: () -> Int? = { host.port }): PskTransport {
        val discovery = object : EndpointResolver {
            // port is read on each lookup, so by default it follows the host's current port. That
            // port is null before a start, which makes connect fail with noRoute.
            override suspend fun endpoint(peer: PeerDescriptor): Endpoint? = port()?.let { Endpoint("127.0.0.1", it) }
        }
        return PskTransport(discovery, { code }, scope)
    }

    /** Everything [flow] gives from now on. */
    fun <T> record(flow: Flow<T>): ConcurrentLinkedQueue<T> {
        val seen = ConcurrentLinkedQueue<T>()
        // UNDISPATCHED subscribes before record returns, so values emitted right after the call
        // are not missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { seen += it } }
        return seen
    }

    override fun close() = scope.cancel()
}

/** Waits, up to five seconds, until [condition] holds. */
suspend fun eventually(condition: suspend () -> Boolean) = withTimeout(5.seconds) {
    // Polls every 10 ms; on timeout, withTimeout throws and fails the test.
    while (!condition()) delay(10)
}
