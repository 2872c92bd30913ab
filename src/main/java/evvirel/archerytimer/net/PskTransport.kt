package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.ControlTransport
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.Broadcast
import evvirel.archerytimer.domain.sync.PairingCode
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.SyncMessage
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import org.bouncycastle.tls.TlsClientProtocol

/**
 * The client connect manager: one [connect] walks the peer's candidates until one completes the
 * PSK handshake, and exactly one link is current at a time.
 *
 * A bounded [handshakeDeadline] covers the whole walk, shared out across the candidates.
 */
class PskTransport(
    private val resolver: EndpointResolver,
    private val pairingCode: () -> String?,
    private val scope: CoroutineScope,
) : ControlTransport {

    private val feed = Broadcast<SyncMessage>()
    override val inbound: Flow<SyncMessage> get() = feed.stream

    private val lock = Any()
    private var dialling: Dial? = null
    private var link: FramedLink? = null
    private var failure: SyncError? = null

    /** Deadline for the whole walk, connecting and handshaking together. */
    internal var handshakeDeadline: Duration = HANDSHAKE_DEADLINE

    override suspend fun isConnected(): Boolean = synchronized(lock) { link?.isOpen == true }

    override suspend fun connect(peer: PeerDescriptor) {
        // Drops any current link or dial first, so at most one is ever live.
        disconnect()
        val endpoints = resolver.endpoints(peer)
        if (endpoints.isEmpty()) throw SyncError.noRoute

        // A missing or invalid code fails before any socket is opened.
        val code = pairingCode()?.takeIf(PairingCode::isValid) ?: throw SyncError.rejected
        val key = PskKey.derive(code, peer.id)
        val attempt = Dial(Socket())
        // Recorded before the launch so a send issued right after connect waits for this dial.
        synchronized(lock) { dialling = attempt }
        // Returns without waiting; the outcome shows through isConnected or takeFailure.
        attempt.job = scope.launch(Dispatchers.IO) { dial(attempt, endpoints, key) }
    }

    /**
     * Walks [endpoints] in the order handed in. Each attempt gets an even share of the deadline
     * that is left, the last one all of it, measured from before the first connect.
     */
    private suspend fun dial(dial: Dial, endpoints: List<Endpoint>, key: ByteArray) {
        var socket = dial.socket
        val deadline = handshakeDeadline
        // Closes the socket once the deadline passes, which unblocks a hung connect or handshake.
        val watchdog = scope.launch(Dispatchers.IO) {
            delay(deadline)
            // Under the lock, so a dial that has just adopted its link, and so is no longer
            // dialling, keeps its socket.
            synchronized(lock) {
                if (dialling == dial) {
                    dial.timedOut = true
                    // Reads the volatile field, so it closes whichever socket the walk is currently
                    // using.
                    runCatching { dial.socket.close() }
                }
            }
        }
        var tcpUp = false
        val started = System.nanoTime()
        try {
            for ((index, endpoint) in endpoints.withIndex()) {
                val remaining = endpoints.size - index
                val share = if (remaining == 1) {
                    millisLeft(deadline, started)
                } else {
                    // With the default 6 s deadline and three endpoints, the first attempt gets
                    // 6000 / 3 = 2000 ms; if it fails after using all of that, the second gets
                    // 4000 / 2 = 2000 ms, and the last gets whatever is left.
                    millisLeft(deadline, started) / remaining
                }
                try {
                    // A connect timeout of 0 means wait forever and a negative one throws, so a
                    // spent deadline still yields 1 ms.
                    socket.connect(InetSocketAddress(endpoint.host, endpoint.port), share.coerceAtLeast(1).toInt())
                    break
                } catch (error: Exception) {
                    // Move on only when the route itself failed; a refused connection is the peer's answer.
                    if (remaining == 1 || dial.timedOut || !worthAnotherAddress(error)) {
                        throw error
                    }
                    // Give up if a newer connect or disconnect took over; otherwise swap in a fresh socket,
                    // since one whose connect failed cannot be reused.
                    if (synchronized(lock) { dialling != dial }) throw error
                    runCatching { socket.close() }
                    socket = Socket()
                    dial.socket = socket
                    // The watchdog or a disconnect may have closed the old socket meanwhile; stop rather than dial on.
                    if (dial.timedOut || synchronized(lock) { dialling != dial }) throw error
                }
            }
            tcpUp = true
            Sockets.enableKeepalive(socket)
            socket.tcpNoDelay = true
            // Bound the handshake's blocking reads by the deadline that is left.
            socket.soTimeout = millisLeft(deadline, started).coerceAtLeast(1).toInt()

            val protocol = TlsClientProtocol(socket.getInputStream(), socket.getOutputStream())
            protocol.connect(PskTls.client(key))
            // Cleared once the handshake succeeds so the open link's reads are not cut off by the
            // dial deadline.
            socket.soTimeout = 0
            val newLink = FramedLink(
                socket = socket,
                protocol = protocol,
                io = CoroutineScope(scope.coroutineContext + Dispatchers.IO),
                clock = systemWallClock,
                onMessage = { message, _ -> feed.yield(message) },
                onClosed = ::closed,
            )
            // Only the dial still recorded as current may install its link; a superseded dial
            // closes its own link so it does not stay open alongside the newer one.
            val adopted = synchronized(lock) {
                if (dialling != dial) {
                    false
                } else {
                    dialling = null
                    link = newLink
                    failure = null
                    true
                }
            }
            if (adopted) newLink.start() else newLink.close()
        } catch (error: Throwable) {
            // Closing an already closed socket is harmless.
            runCatching { dial.socket.close() }
            val reason = diagnosis(error, tcpUp, dial.timedOut, deadline)
            synchronized(lock) {
                if (dialling == dial) {
                    dialling = null
                    failure = reason
                }
            }
            // Other failures are kept for takeFailure rather than thrown; cancellation still propagates.
            if (error is CancellationException) throw error
        } finally {
            watchdog.cancel()
            // Completed on every path, including failure and cancellation, so callers waiting in
            // send always resume.
            dial.done.complete(Unit)
        }
    }

    private fun millisLeft(deadline: Duration, started: Long): Long =
        deadline.inWholeMilliseconds - (System.nanoTime() - started) / 1_000_000

    private fun closed(closed: FramedLink) {
        // Compared by identity so a stale link closing late cannot clear a newer one.
        synchronized(lock) { if (link === closed) link = null }
    }

    override suspend fun send(message: SyncMessage) {
        // Wait for a dial in progress to finish before picking the link.
        synchronized(lock) { dialling }?.done?.await()
        val current = synchronized(lock) { link } ?: throw SyncError.notConnected
        if (!current.send(message)) throw SyncError.notConnected
    }

    override suspend fun disconnect() {
        val (abandoned, closed) = synchronized(lock) {
            val pair = dialling to link
            dialling = null
            link = null
            pair
        }
        abandoned?.let {
            // Closing the socket unblocks a connect or handshake, even before job has been
            // assigned.
            runCatching { it.socket.close() }
            it.job?.cancel()
        }
        closed?.close()
    }

    /**
     * Each failure is handed out once, then cleared.
     */
    override suspend fun takeFailure(): SyncError? = synchronized(lock) {
        val current = failure
        failure = null
        current
    }

    private class Dial(@Volatile var socket: Socket) {
        val done = CompletableDeferred<Unit>()

        @Volatile
        var timedOut = false

        @Volatile
        var job: Job? = null
    }

    companion object {
        /** Default deadline for dialling and handshaking a peer. */
        val HANDSHAKE_DEADLINE = 6.toDuration(DurationUnit.SECONDS)

        /**
         * Whether a failed connect is worth retrying on the next address: only when the route
         * failed, not when the peer refused.
         */
        internal fun worthAnotherAddress(error: Throwable): Boolean =
            diagnosis(error, tcpUp = false, timedOut = false) is SyncError.networkUnavailable

        /**
         * Classifies a failure by where in the sequence it happened: before TCP was up, after the
         * deadline ran out, or during the handshake.
         */
        internal fun diagnosis(
            error: Throwable,
            tcpUp: Boolean,
            timedOut: Boolean,
            deadline: Duration = HANDSHAKE_DEADLINE,
        ): SyncError {
            val words = Sockets.describe(error)
            return if (!tcpUp) {
                // Never connected: a refused connection means the peer is unreachable, anything else
                // is put down to the network.
                when {
                    // A refusal before TCP is up maps to unreachable and ends the walk.
                    Sockets.isRefused(error) -> SyncError.unreachable
                    else -> SyncError.networkUnavailable(
                        if (timedOut && error !is SocketTimeoutException) "connect timed out" else words
                    )
                }
            } else if (timedOut) {
                SyncError.handshakeFailed("no handshake within ${deadline.inWholeSeconds} s")
            } else if (Sockets.isMissingNetwork(error)) {
                // The network went away during the handshake.
                SyncError.networkUnavailable(words)
            } else {
                SyncError.handshakeFailed(words)
            }
        }
    }
}
