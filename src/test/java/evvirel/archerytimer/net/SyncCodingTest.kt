/*
 * Checks that SyncCoding round-trips every SyncMessage kind and returns null for bytes that are
 * not a message. It then opens a real PSK-TLS connection to an advertising host and shows that a
 * bad frame is skipped without closing the link.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.ClockProbe
import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.SyncCoding
import evvirel.archerytimer.domain.sync.SyncMessage
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.bouncycastle.tls.TlsClientProtocol

class SyncCodingTest {
    /**
     * Shared, so the link test can find the very same command among those recorded, relying on
     * equality.
     */
    private val start = CommandEnvelope("start", WallTime(1.0))

    @Test
    fun `every message comes back from its coding, and anything else decodes to null`() {
        val messages = listOf(
            SyncMessage.configure(TimerConfiguration(120, 10)),
            SyncMessage.display(LineAssignment.none(WallTime(2.0))),
            SyncMessage.command(start),
            SyncMessage.probe(ClockProbe(WallTime(1.0))),
            SyncMessage.probeReply(ClockProbe(WallTime(1.0), WallTime(1.5), WallTime(1.6))),
            SyncMessage.snapshot(TimerSnapshot("shooting", 90.0, WallTime(3.0))),
        )
        // Each message must equal its decoded copy, so a field lost in coding fails here.
        messages.forEach { assertEquals(it, SyncCoding.decode(SyncCoding.encode(it))) }
        // Both a valid but empty JSON object and arbitrary bytes give null rather than throwing.
        assertNull(SyncCoding.decode("{}".encodeToByteArray()))
        assertNull(SyncCoding.decode(byteArrayOf(-1, 0, 1)))
    }

    @Test
    fun `a link skips a frame that is not a message and stays open`() = runBlocking {
        Loopback().use { loop ->
            val commands = loop.record(loop.host.commands)
            // The port is read only after advertising starts. The same passcode, combined with
            // loop.id, derives the client's key, which must match the host's for the handshake to
            // pass.
            loop.host.startAdvertising("123456")
            // The blocking socket and TLS calls run on the IO dispatcher, not on the runBlocking
            // thread.
            withContext(Dispatchers.IO) {
                Socket("127.0.0.1", assertNotNull(loop.host.port)).use { socket ->
                    val tls = TlsClientProtocol(socket.getInputStream(), socket.getOutputStream())
                    tls.connect(PskTls.client(PskKey.derive("123456", loop.id)))
                    // The bad frame goes first. The command arriving afterwards shows the link
                    // read past it.
                    Framing.write(tls.outputStream, "not a message".encodeToByteArray())
                    Framing.write(tls.outputStream, SyncCoding.encode(SyncMessage.command(start)))
                    eventually { start in commands }
                    // Still one remote, so the host did not drop the connection over the bad
                    // frame.
                    assertEquals(1, loop.host.remotes.value)
                }
            }
        }
    }
}
