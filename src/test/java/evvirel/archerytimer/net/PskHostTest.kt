package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.SyncMessage
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class PskHostTest {
    private val start = CommandEnvelope("start", WallTime(1.0))

    @Test
    fun `a remote with the right code pairs and its command reaches the host`() = runBlocking {
        Loopback().use { loop ->
            val commands = loop.record(loop.host.commands)
            loop.host.startAdvertising("123456")
            val remote = loop.remote("123456")
            remote.connect(loop.peer)
            remote.send(SyncMessage.command(start))
            eventually { start in commands }
            assertTrue(remote.isConnected())
        }
    }
}
