/*
 * Runs a real PskHost against real PskTransport remotes on loopback. The tests cover advertising
 * and withdrawal, pairing and what remotes send, snapshot delivery, clock probes, handshake
 * failures and giving up. They also cover renaming, ordering of start and stop, and how connection
 * errors are diagnosed. Flows are recorded before the action that feeds them, and results that
 * arrive asynchronously are awaited with eventually.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.HostHealth
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.ClockProbe
import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.SyncMessage
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class PskHostTest {
    /**
     * A shared command used as a marker in several tests.
     */
    private val start = CommandEnvelope("start", WallTime(1.0))

    @Test
    fun `a host listens, advertises its name, port and TXT, and withdraws on stop`() = runBlocking {
        Loopback().use { loop ->
            loop.host.startAdvertising("123456")
            // The port is set once startAdvertising returns and matches listeningPort.
            val port = assertNotNull(loop.host.port)
            assertEquals(port, loop.host.listeningPort.value)
            // Exactly one publish, with the host's name and its listening port.
            assertEquals(listOf("publish Range 1 $port"), loop.advertiser.calls)
            // The exact map shows there is no busy entry before a remote connects; id is the
            // upper-case form that uuidString gives.
            assertEquals(mapOf("v" to "1", "id" to loop.id.toString().uppercase(), "kind" to "android"), loop.advertiser.txt)
            // health hands a new collector its current value, so first returns at once.
            assertEquals(HostHealth.healthy, loop.host.health.first())

            loop.host.stopAdvertising()
            assertNull(loop.host.port)
            assertEquals("withdraw", loop.advertiser.calls.last())
        }
    }

    @Test
    fun `a remote with the right code pairs, its command reaches the host, and it leaves`() = runBlocking {
        Loopback().use { loop ->
            val commands = loop.record(loop.host.commands)
            loop.host.startAdvertising("123456")
            val remote = loop.remote("123456")
            remote.connect(loop.peer)
            remote.send(SyncMessage.command(start))
            // Delivery is asynchronous, so the test polls rather than checking at once.
            eventually { start in commands }
            assertTrue(remote.isConnected())
            // The busy TXT entry follows the count of connected remotes: 1 here, then 0 after the
            // disconnect.
            eventually { loop.host.remotes.value == 1 && loop.advertiser.txt["busy"] == "1" }

            remote.disconnect()
            eventually { loop.host.remotes.value == 0 && loop.advertiser.txt["busy"] == "0" }
        }
    }

    @Test
    fun `a remote configures the timer and assigns a line, which is released when it leaves`() = runBlocking {
        Loopback().use { loop ->
            val configurations = loop.record(loop.host.configurations)
            val displays = loop.record(loop.host.displays)
            loop.host.startAdvertising("123456")
            val remote = loop.remote("123456")
            remote.connect(loop.peer)
            val line = LineAssignment("A", WallTime(2.0))
            remote.send(SyncMessage.configure(TimerConfiguration(120, 10)))
            remote.send(SyncMessage.display(line))
            eventually { TimerConfiguration(120, 10) in configurations && line in displays }

            remote.disconnect()
            // Disconnecting makes the host emit a second, empty assignment, releasing the line.
            eventually { displays.size == 2 }
            assertTrue(displays.last().isEmpty)
        }
    }

    @Test
    fun `snapshots reach connected remotes, and a later remote gets the latest at once`() = runBlocking {
        Loopback().use { loop ->
            loop.host.startAdvertising("123456")
            val first = loop.remote("123456")
            val firstInbound = loop.record(first.inbound)
            first.connect(loop.peer)
            // Waiting until the host counts the remote means the snapshot is published while it is
            // connected.
            eventually { loop.host.remotes.value == 1 }
            val snapshot = TimerSnapshot("shooting", 90.0, WallTime(3.0))
            loop.host.publish(snapshot)
            eventually { SyncMessage.snapshot(snapshot) in firstInbound }

            val later = loop.remote("123456")
            val laterInbound = loop.record(later.inbound)
            later.connect(loop.peer)
            // No second publish: the host gives a newly connected remote the latest snapshot.
            eventually { SyncMessage.snapshot(snapshot) in laterInbound }
        }
    }

    @Test
    fun `a clock probe comes back stamped by the host`() = runBlocking {
        Loopback().use { loop ->
            loop.host.startAdvertising("123456")
            val remote = loop.remote("123456")
            val inbound = loop.record(remote.inbound)
            remote.connect(loop.peer)
            remote.send(SyncMessage.probe(ClockProbe(WallTime(1.0))))
            eventually { inbound.isNotEmpty() }

            val reply = assertIs<SyncMessage.probeReply>(inbound.single()).probe
            assertEquals(WallTime(1.0), reply.sent)
            // sent comes back unchanged, and the host's receipt stamp is never after its reply
            // stamp.
            assertTrue(assertNotNull(reply.received).seconds <= assertNotNull(reply.replied).seconds)
        }
    }

    @Test
    fun `a wrong code fails the handshake, and five in a row make the host give up`() = runBlocking {
        Loopback().use { loop ->
            val givenUp = loop.record(loop.host.authenticationGivenUp)
            loop.host.startAdvertising("123456")
            val port = loop.host.port
            // The port is captured once, so each attempt targets it rather than reading host.port
            // again.
            val remote = loop.remote("654321") { port }
            repeat(5) {
                // connect does not throw on a wrong code. The failure shows up as notConnected on
                // send and as handshakeFailed from takeFailure.
                remote.connect(loop.peer)
                assertFailsWith<SyncError.notConnected> { remote.send(SyncMessage.command(start)) }
                assertIs<SyncError.handshakeFailed>(remote.takeFailure())
            }
            // After five failed handshakes in a row, the host emits on authenticationGivenUp,
            // stops listening and withdraws.
            eventually { givenUp.isNotEmpty() }
            assertNull(loop.host.port)
            assertEquals("withdraw", loop.advertiser.calls.last())
        }
    }

    @Test
    fun `a connection that never handshakes is dropped at the deadline`() = runBlocking {
        Loopback().use { loop ->
            loop.host.authenticationDeadline = 200.milliseconds
            loop.host.startAdvertising("123456")
            // A plain TCP socket that never begins a TLS handshake.
            Socket("127.0.0.1", assertNotNull(loop.host.port)).use { socket ->
                socket.soTimeout = 5_000
                // -1 means the host closed the connection; the blocking read runs on the IO
                // dispatcher.
                assertEquals(-1, withContext(Dispatchers.IO) { socket.getInputStream().read() })
            }
        }
    }

    @Test
    fun `rename re-advertises on the same port, and a blank or unchanged name does nothing`() = runBlocking {
        Loopback().use { loop ->
            loop.host.startAdvertising("123456")
            val port = loop.host.port
            // A blank name and the current name both change nothing.
            loop.host.rename("  ")
            loop.host.rename("Range 1")
            // Surrounding spaces are trimmed; a real change is a withdraw and then a publish, on
            // the same port.
            loop.host.rename(" Range 2 ")
            assertEquals(listOf("publish Range 1 $port", "withdraw", "publish Range 2 $port"), loop.advertiser.calls)
        }
    }

    @Test
    fun `a remote fails with no route, an invalid code, no connection and a closed port`() = runBlocking {
        Loopback().use { loop ->
            assertFailsWith<SyncError.noRoute> { loop.remote("123456").connect(loop.peer) }
            loop.host.startAdvertising("123456")
            val invalid = loop.remote("12345a")
            // An invalid code makes connect throw rejected and leaves nothing for takeFailure.
            assertFailsWith<SyncError.rejected> { invalid.connect(loop.peer) }
            assertNull(invalid.takeFailure())
            assertFailsWith<SyncError.notConnected> { invalid.send(SyncMessage.command(start)) }

            // Binds an ephemeral port and releases it, so nothing is expected to listen there.
            val closed = ServerSocket(0).use { it.localPort }
            val refused = loop.remote("123456") { closed }
            // A refused connection is not thrown by connect; takeFailure reads it back as
            // unreachable.
            refused.connect(loop.peer)
            assertFailsWith<SyncError.notConnected> { refused.send(SyncMessage.command(start)) }
            assertEquals(SyncError.unreachable, refused.takeFailure())
            assertFalse(refused.isConnected())
        }
    }

    @Test
    fun `a start cancelled while its publish is queued publishes nothing`() = runBlocking {
        Loopback().use { loop ->
            loop.host.startAdvertising("123456")
            val held = CompletableDeferred<Unit>()
            // Holding withdraw freezes the stop midway.
            loop.advertiser.holdWithdraw = held
            val stop = loop.scope.launch { loop.host.stopAdvertising() }
            eventually { "withdraw" in loop.advertiser.calls }
            val start = loop.scope.launch { loop.host.startAdvertising("123456") }
            // The new start gets a port while the stop is still held.
            eventually { loop.host.port != null }
            val cancelled = loop.host.port
            // Cancelled while its publish still waits behind the stop.
            start.cancelAndJoin()
            // Releasing withdraw lets the stop finish.
            held.complete(Unit)
            stop.join()

            loop.host.startAdvertising("123456")
            // The cancelled start's port never appears in a publish; only the final start's port
            // does.
            assertFalse("publish Range 1 $cancelled" in loop.advertiser.calls)
            assertEquals("publish Range 1 ${loop.host.port}", loop.advertiser.calls.last())
        }
    }

    @Test
    fun `an advertiser that fails to publish fails the start`() = runBlocking {
        Loopback(failPublish = true).use { loop ->
            val error = assertFailsWith<SyncError.listenerFailed> { loop.host.startAdvertising("123456") }
            // health reports that same error as failed.
            assertEquals(HostHealth.failed(error), loop.host.health.first())
            assertNull(loop.host.port)
        }
    }

    @Test
    fun `failures are told apart by where they happened`() {
        val refused = ConnectException("Connection refused")
        // A connection refused before TCP is up maps to unreachable, and trying another address is
        // not worth it.
        assertEquals(SyncError.unreachable, PskTransport.diagnosis(refused, tcpUp = false, timedOut = false))
        assertFalse(PskTransport.worthAnotherAddress(refused))
        val noRoute = NoRouteToHostException("No route to host")
        // No route maps to networkUnavailable, and another address may still work.
        assertIs<SyncError.networkUnavailable>(PskTransport.diagnosis(noRoute, tcpUp = false, timedOut = false))
        assertTrue(PskTransport.worthAnotherAddress(noRoute))
        val timeout = SocketTimeoutException("Read timed out")
        // A timeout after TCP came up maps to handshakeFailed.
        assertIs<SyncError.handshakeFailed>(PskTransport.diagnosis(timeout, tcpUp = true, timedOut = true))
    }
}
