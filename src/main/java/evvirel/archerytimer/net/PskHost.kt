package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.HostHealth
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.ports.TimerHost
import evvirel.archerytimer.domain.ports.WallClock
import evvirel.archerytimer.domain.sync.Broadcast
import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.SyncMessage
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import evvirel.archerytimer.domain.sync.uuidString
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bouncycastle.tls.TlsServerProtocol

/**
 * Hosts the timer: advertises a service and serves remotes that authenticate over PSK TLS.
 */
class PskHost(
    identity: HostIdentity,
    private val advertiser: ServiceAdvertiser,
    private val scope: CoroutineScope,
    private val clock: WallClock = systemWallClock,
) : TimerHost {

    companion object {
        const val SERVICE_TYPE = ServiceRecord.serviceType
        const val PROTOCOL_VERSION = "1"

        /** How long a connection has to authenticate before it is thrown away. */
        val AUTHENTICATION_DEADLINE: Duration = 6.seconds

        /**
         * Maps a failure into a [SyncError], keeping one that already is.
         */
        internal fun openingFailure(error: Throwable): SyncError = when {
            error is SyncError -> error
            Sockets.isMissingNetwork(error) -> SyncError.networkUnavailable(Sockets.describe(error))
            else -> SyncError.listenerFailed(Sockets.describe(error))
        }
    }

    // -- Feeds -----------------------------------------------------------------------------------

    private val commandFeed = Broadcast<CommandEnvelope>()
    private val configurationFeed = Broadcast<TimerConfiguration>()
    private val displayFeed = Broadcast<LineAssignment>()
    private val givenUpFeed = Broadcast<Unit>()
    private val healthFeed = Broadcast<HostHealth>(true)
    private val lock = Any()

    override val commands: Flow<CommandEnvelope> get() = commandFeed.stream
    override val configurations: Flow<TimerConfiguration> get() = configurationFeed.stream
    override val displays: Flow<LineAssignment> get() = displayFeed.stream
    override val authenticationGivenUp: Flow<Unit> get() = givenUpFeed.stream
    override val health: Flow<HostHealth> get() = healthFeed.stream

    // -- Identity and state ----------------------------------------------------------------------

    private var identity: HostIdentity = identity
    private var session: Session? = null
    private var latest: TimerSnapshot? = null
    private var assignedLine: LineAssignment? = null
    private var failedAttempts = 0
    private var epoch = 0L

    /** How long a new connection has to authenticate. */
    internal var authenticationDeadline: Duration = AUTHENTICATION_DEADLINE

    /**
     * Null while not advertising.
     */
    val port: Int? get() = synchronized(lock) { session?.port }

    /** How many authenticated remotes are connected. */
    private val _remotes = MutableStateFlow(0)
    val remotes: StateFlow<Int> = _remotes.asStateFlow()

    /** The port the current session listens on, or null when not advertising. */
    private val _listeningPort = MutableStateFlow<Int?>(null)
    val listeningPort: StateFlow<Int?> = _listeningPort.asStateFlow()

    // -- Periphery, serialised ------------------------------------------------------------------

    /**
     * Advertising work, run one item at a time in the order it was queued. It is drained on the
     * host's scope, so it outlives any one session.
     */
    private val advertising = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    private class Session(
        val epoch: Long,
        val key: ByteArray,
        val server: ServerSocket,
        val job: Job,
        val io: CoroutineScope,
    ) {
        val connections = mutableSetOf<Connection>()
        var busy: String? = null
        val port: Int get() = server.localPort
    }

    private class Connection(val socket: Socket) {
        var link: FramedLink? = null
        var authenticated: Boolean = false

        fun close() {
            val l = link
            // Without a link, only the raw socket is closed, and errors from closing it are
            // ignored.
            if (l != null) l.close() else runCatching { socket.close() }
        }
    }

    // -- Lifecycle ------------------------------------------------------------------------------

    init {
        scope.launch {
            // A single consumer runs queued work strictly one item at a time, so publish, update
            // and withdraw calls never overlap.
            for (op in advertising) op()
        }
    }

    private fun countRemotes() {
        // Connections still in their handshake are not counted.
        _remotes.value = session?.connections?.count { it.authenticated } ?: 0
    }

    override suspend fun startAdvertising(pairingCode: String) {
        // Any previous session is stopped and its advert withdrawn first, so at most one session
        // exists.
        stopAdvertising()

        // If binding fails, no host state has been changed yet.
        val server = try {
            ServerSocket().apply {
                reuseAddress = true
                // A port the operating system chooses, carried in the advert.
                bind(InetSocketAddress(0))
            }
        } catch (error: Exception) {
            val failure = openingFailure(error)
            healthFeed.yield(HostHealth.failed(failure))
            throw failure
        }

        // The job is a child of the host's job, so cancelling it ends all of this session's work
        // without touching the host scope. Being a supervisor, it keeps one failed connection
        // coroutine from cancelling its siblings.
        val job = SupervisorJob(scope.coroutineContext[Job])
        val session = synchronized(lock) {
            epoch += 1
            failedAttempts = 0
            val next = Session(
                epoch = epoch,
                key = PskKey.derive(pairingCode, identity.id),
                server = server,
                job = job,
                io = CoroutineScope(scope.coroutineContext + job + Dispatchers.IO),
            )
            this@PskHost.session = next
            _listeningPort.value = next.port
            next
        }

        session.io.launch { acceptLoop(session) }

        // A failed publish tears the session down and is reported as a failure.
        val (name, txt) = synchronized(lock) { identity.name to txt(session) }
        try {
            advertise {
                // A session torn down while this waited in the queue, as on cancellation, has a
                // closed port that must not be published.
                if (synchronized(lock) { epoch } != session.epoch) return@advertise
                advertiser.publish(name, session.port, txt)
            }
        } catch (cancellation: CancellationException) {
            // On cancellation the session is torn down but no failure is reported.
            teardown(session)
            throw cancellation
        } catch (error: Exception) {
            teardown(session)
            val failure = openingFailure(error)
            healthFeed.yield(HostHealth.failed(failure))
            throw failure
        }

        report(session, HostHealth.healthy)
    }

    override suspend fun stopAdvertising() {
        val session = synchronized(lock) { session } ?: return
        teardown(session)

        // A failed withdrawal is ignored.
        try {
            advertise { advertiser.withdraw() }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
        }
    }

    /**
     * Closes the session's socket, connections and job. Withdrawing the advert is left to the
     * caller.
     */
    private fun teardown(session: Session) {
        val (toClose, released) = synchronized(lock) {
            // Only the current session is torn down, so a second teardown of the same session, or
            // one for a session already replaced, returns here and does nothing.
            if (this@PskHost.session !== session) return
            this@PskHost.session = null
            _listeningPort.value = null
            // Advancing the epoch here too means advertising work queued under the old epoch
            // (re-adverts, TXT updates) finds a mismatch and is skipped once it runs.
            epoch++
            failedAttempts = 0
            val connections = session.connections.toList()
            session.connections.clear()
            countRemotes()
            connections to releaseLine()
        }

        // Closing the server makes a blocked accept throw. The accept loop's failure report is
        // then dropped because this session is no longer current.
        runCatching { session.server.close() }
        toClose.forEach { it.close() }
        session.job.cancel()
        if (released != null) displayFeed.yield(released)
    }

    // -- Identity and publication ----------------------------------------------------------------

    /**
     * Re-advertises the current session under the new name, withdrawing the old advert first.
     */
    override suspend fun rename(name: String) {
        val trimmed = name.trim()
        val (epoch, port, txt) = synchronized(lock) {
            // Blank or unchanged names are ignored. The identity is updated even when not
            // advertising, and then nothing is re-advertised.
            if (trimmed.isEmpty() || trimmed == identity.name) return
            identity = identity.copy(name = trimmed)
            session?.let { Triple(it.epoch, it.port, txt(it)) }
        } ?: return

        // A failed re-advert degrades the session's health.
        try {
            advertise {
                // The session may have ended or been replaced between queuing and running. In that
                // case the old port and TXT must not be published.
                if (synchronized(lock) { this@PskHost.epoch } != epoch) return@advertise
                advertiser.withdraw()
                advertiser.publish(trimmed, port, txt)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            synchronized(lock) { session }?.let { report(it, HostHealth.degraded(openingFailure(error))) }
        }
    }

    // -- Broadcast ───────────────────────────────────────────────────────────────────────────────

    /**
     * Records what is on the clock and sends it to every authenticated remote.
     */
    override suspend fun publish(snapshot: TimerSnapshot) {
        synchronized(lock) {
            latest = snapshot
            val session = session ?: return
            for (connection in session.connections) {
                if (connection.authenticated) connection.link?.send(SyncMessage.snapshot(snapshot))
            }
        }
    }

    // -- Connections ----------------------------------------------------------------------------

    private fun acceptLoop(session: Session) {
        while (true) {
            val socket = try {
                session.server.accept()
            } catch (error: Exception) {
                // The listener failed: report it and stop accepting.
                report(session, HostHealth.failed(openingFailure(error)))
                return
            }

            val connection = Connection(socket)
            val accepted = synchronized(lock) {
                if (session !== this.session) false
                else session.connections.add(connection)
            }

            // The session was replaced while accept was blocked. This socket belongs to no live
            // session, and the loop ends.
            if (!accepted) {
                runCatching { socket.close() }
                return
            }

            session.io.launch { handshake(session, connection) }
            // This timer runs separately from the handshake. A handshake that never reads, or that
            // hangs outside a socket read, is still dropped once the deadline passes.
            session.io.launch {
                delay(authenticationDeadline)
                dropIfUnauthenticated(session, connection)
            }
        }
    }

    private fun handshake(session: Session, connection: Connection) {
        val socket = connection.socket
        try {
            Sockets.enableKeepalive(socket)
            socket.tcpNoDelay = true

            // Until it authenticates, a TLS handshake that never finishes must not be able to hold
            // a connection up.
            socket.soTimeout = authenticationDeadline.inWholeMilliseconds.toInt()

            val protocol = TlsServerProtocol(socket.getInputStream(), socket.getOutputStream())
            protocol.accept(PskTls.server { session.key })

            socket.soTimeout = 0

            val link = FramedLink(
                socket = socket,
                protocol = protocol,
                io = session.io,
                clock = clock,
                onMessage = { message, time -> handle(session, connection, message, time) },
                onClosed = { drop(session, connection) },
            )

            authenticated(session, connection, link)
        } catch (error: Exception) {
            drop(session, connection)
        }
    }

    private fun authenticated(session: Session, connection: Connection, link: FramedLink) {
        val admitted = synchronized(lock) {
            // It may have been dropped while it was authenticating; in that case its link exists
            // but nobody is going to read from it.
            if (connection !in session.connections) return@synchronized false

            connection.link = link
            connection.authenticated = true
            failedAttempts = 0
            countRemotes()

            republish(session)
            // A new remote gets the latest snapshot at once instead of waiting for the next
            // publish. Sending inside the lock keeps it ordered ahead of any later publish.
            latest?.let { link.send(SyncMessage.snapshot(it)) }
            true
        }

        if (!admitted) link.close() else link.start()
    }

    private fun dropIfUnauthenticated(session: Session, connection: Connection) {
        val stillWaiting = synchronized(lock) { !connection.authenticated }
        if (stillWaiting) drop(session, connection)
    }

    private fun drop(session: Session, connection: Connection) {
        val (line, abandoned) = synchronized(lock) {
            // Removal fails if the connection was already dropped. Handshake failure, link failure
            // and the deadline timer can all reach here, and only the first one counts a failed
            // attempt or releases the line.
            if (!session.connections.remove(connection)) return
            if (connection.authenticated) {
                countRemotes()
                val line = releaseLine()
                republish(session)
                line to false
            } else {
                // After five failed authentications in a row, stop advertising and tell the user.
                failedAttempts++
                if (failedAttempts >= 5) {
                    failedAttempts = 0
                    null to true
                } else {
                    null to false
                }
            }
        }

        connection.close()
        if (line != null) displayFeed.yield(line)

        if (abandoned) {
            // This runs on the host scope rather than the session's, because stopping cancels the
            // session job that drop may be running under. The session check keeps a newer session
            // from being stopped. The given-up signal is sent either way.
            scope.launch {
                if (synchronized(lock) { this@PskHost.session } === session) stopAdvertising()
                givenUpFeed.yield(Unit)
            }
        }
    }

    /**
     * Clears the assigned line once no authenticated remote is connected, returning the empty
     * assignment to announce.
     */
    private fun releaseLine(): LineAssignment? {
        // Callers hold the lock. During teardown the session is already null, so the line is
        // always released there if one was assigned.
        val remaining = session?.connections?.any { it.authenticated } ?: false
        if (remaining || assignedLine == null) return null
        assignedLine = null
        return LineAssignment.none(clock.wallNow())
    }

    private fun handle(session: Session, connection: Connection, message: SyncMessage, receivedAt: WallTime) {
        when (message) {
            is SyncMessage.configure -> configurationFeed.yield(message.configuration)
            is SyncMessage.display -> {
                synchronized(lock) {
                    if (session === this.session) {
                        // An empty assignment clears the stored line. Assignments arriving on a
                        // stale session are not stored, but are still passed on.
                        assignedLine = message.assignment.takeUnless { it.isEmpty }
                    }
                }
                displayFeed.yield(message.assignment)
            }
            is SyncMessage.command -> commandFeed.yield(message.envelope)
            is SyncMessage.probe -> {
                connection.link?.send(
                    // Echo the probe with when it arrived and when it is answered, by this host's clock.
                    SyncMessage.probeReply(message.probe.copy(received = receivedAt, replied = clock.wallNow())),
                )
            }
            // Nothing to do for these.
            is SyncMessage.snapshot, is SyncMessage.probeReply -> Unit
        }
    }

    // -- Advertising ----------------------------------------------------------------------------

    private fun txt(session: Session): Map<String, String> = buildMap {
        put(ServiceRecord.txtVersion, PROTOCOL_VERSION)
        put(ServiceRecord.txtDeviceID, uuidString(identity.id))
        put(ServiceRecord.txtKind, identity.kind)
        // The busy key is absent until the first republish sets it.
        session.busy?.let { put(ServiceRecord.txtBusy, it) }
    }

    private fun republish(session: Session) {
        if (session !== this@PskHost.session) return

        // Marks the service busy while any remote is authenticated.
        session.busy = if (session.connections.any { it.authenticated }) "1" else "0"
        val txt = txt(session)
        val epoch = session.epoch

        // Queued rather than awaited, since callers hold the lock.
        val op: suspend () -> Unit = {
            if (synchronized(lock) { this@PskHost.epoch } == epoch) {
                try {
                    advertiser.update(txt)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    report(session, HostHealth.degraded(openingFailure(error)))
                }
            }
        }
        // Callers hold the lock, so this must not suspend. With an unlimited buffer, trySend never
        // has to wait.
        advertising.trySend(op)
    }

    /**
     * Queues [block] behind the other advertising work and waits for it to finish, rethrowing its
     * failure.
     */
    private suspend fun advertise(block: suspend () -> Unit) {
        val result = CompletableDeferred<Unit>()
        val op: suspend () -> Unit = {
            try {
                block()
                result.complete(Unit)
            } catch (error: Throwable) {
                result.completeExceptionally(error)
            }
        }
        // If the caller is cancelled while waiting, the queued work still runs later.
        advertising.send(op)
        result.await()
    }

    private fun report(session: Session, health: HostHealth) {
        if (synchronized(lock) { this@PskHost.session } !== session) return
        // Reports from a session that is no longer current are discarded.
        healthFeed.yield(health)
    }
}
