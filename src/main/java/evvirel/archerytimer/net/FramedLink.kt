package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.WallClock
import evvirel.archerytimer.domain.sync.SyncCoding
import evvirel.archerytimer.domain.sync.SyncMessage
import evvirel.archerytimer.domain.sync.WallTime
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.bouncycastle.tls.TlsProtocol

/**
 * One established connection framed onto a [TlsProtocol]: [outbox] →
 * framed bytes on the wire, decoded frames → [onMessage]. It does
 * not handshake or auth, only frame.
 *
 * The send path is an unbounded [Channel] drained by a single writer
 * coroutine: callers never contend for the socket stream and never
 * suspend. [send] returns `false` instead of queueing once the link is
 * closed.
 */
class FramedLink(
    private val socket: Socket,
    private val protocol: TlsProtocol,
    private val io: CoroutineScope,
    private val clock: WallClock,
    private val onMessage: (SyncMessage, WallTime) -> Unit,
    private val onClosed: (FramedLink) -> Unit,
) {
    // Unbounded: enqueueing a frame never suspends and never drops
    // for backpressure.
    private val outbox = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Flips to true once and never back; every teardown path checks it, so teardown and onClosed
     * run only once.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Held for each frame's write and flush, so close can detect an in-progress write with
     * tryLock.
     */
    private val writeLock = ReentrantLock()

    val isOpen: Boolean get() = !closed.get()

    fun start() {
        // Reader and writer each run as their own coroutine on [io].
        io.launch { readLoop() }
        io.launch { writeLoop() }
    }

    /** Enqueue a frame for sending. `false` if the link is closed. */
    fun send(message: SyncMessage): Boolean {
        // Fast path only. A close racing past this check is still caught, because trySend on the
        // closed outbox fails.
        if (closed.get()) return false
        val body = try {
            SyncCoding.encode(message)
        } catch (e: Exception) {
            // An outgoing message that fails to encode is dropped;
            // it is not a connection fault.
            return false
        }
        // These are the limits Framing.frame requires, so frame cannot throw here. Empty or
        // oversized messages return false instead.
        if (body.isEmpty() || body.size > Framing.MAX_BODY) return false
        return outbox.trySend(Framing.frame(body)).isSuccess
    }

    /**
     * Tear the connection down. [graceful] sends a TLS close alert —
     * skipped when a write is in progress, because `TlsProtocol.close()`
     * would block on the blocking stream; then the socket is closed outright.
     */
    fun close(graceful: Boolean = true) {
        // Reader, writer and callers may all call close concurrently; only the first caller tears
        // down.
        if (!closed.compareAndSet(false, true)) return
        // Rejects new sends. writeLoop's for loop ends once frames already queued are consumed.
        outbox.close()
        if (graceful && writeLock.tryLock()) {
            try {
                protocol.close()
            } catch (e: Exception) {
            } finally {
                writeLock.unlock()
            }
        }
        try {
            socket.close()
        } catch (e: Exception) {
        }
        // Runs after the socket is closed, exactly once per link.
        onClosed(this)
    }

    private fun readLoop() {
        val input = protocol.inputStream
        try {
            while (!closed.get()) {
                // Framing.read returns null only at a frame boundary; a partial frame throws
                // EOFException and is handled by the generic catch.
                val frame = Framing.read(input) ?: break // clean EOF
                // Stamped on arrival, before the frame is decoded and delivered.
                val arrival = clock.wallNow()
                // An undecodable frame is skipped and the link stays open.
                val message = SyncCoding.decode(frame) ?: continue
                onMessage(message, arrival)
            }
            // Reached on a clean EOF or after close from elsewhere; in the second case this call
            // returns immediately.
            close()
        } catch (e: Framing.Violation) {
            // No resync is defined: a stream that broke framing is dead.
            close(graceful = false)
        } catch (e: Exception) {
            // Any other failure, including I/O errors, closes abruptly.
            close(graceful = false)
        }
    }

    private suspend fun writeLoop() {
        val output = protocol.outputStream
        try {
            for (frame in outbox) {
                // The lock spans both write and flush, so close never sends its alert mid-frame.
                writeLock.withLock {
                    output.write(frame)
                    output.flush() // no buffered latency on the socket
                }
            }
        } catch (e: Exception) {
            close(graceful = false)
        }
    }
}

/** The node's app-wide wall clock, in seconds since the epoch. */
val systemWallClock: WallClock = WallClock {
    // Integer millis divided by a double gives fractional seconds: 1500 ms becomes 1.5.
    WallTime(System.currentTimeMillis() / 1000.0)
}
