/*
 * Runs one full pairing round on this machine. The host starts, and its published registration is
 * turned back into a peer descriptor, as discovery would do. The remote connects with its own code
 * and sends a start command and a clock probe, and the host answers with a snapshot. The process
 * exits with status 1 when a SyncError ends the round.
 */
package evvirel.archerytimer.example

import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.ClockProbe
import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.SyncMessage
import evvirel.archerytimer.domain.sync.TimerSnapshot
import evvirel.archerytimer.net.CompositeEndpointResolver
import evvirel.archerytimer.net.Endpoint
import evvirel.archerytimer.net.EndpointResolver
import evvirel.archerytimer.net.HostIdentity
import evvirel.archerytimer.net.LearnedEndpoints
import evvirel.archerytimer.net.PskHost
import evvirel.archerytimer.net.PskTransport
import evvirel.archerytimer.net.ServiceAdvertiser
import evvirel.archerytimer.net.ServiceRecord
import evvirel.archerytimer.net.systemWallClock
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * A host and a remote pair on loopback, with the caller's part done here: an advertiser that
 * prints what is published and keeps it, and a discovery that answers 127.0.0.1 and the
 * published port. Args: the host's pairing code, the code that the remote types, the host's name.
 */
fun main(args: Array<String>) {
    // Only the two codes are required; the host's name is whatever follows, joined by spaces.
    require(args.size >= 2) { "args: HOST_CODE REMOTE_CODE NAME..." }
    // The block yields whether the round failed, so the exit happens only after the finally has
    // shut everything down.
    val failed = runBlocking {
        // SupervisorJob keeps one failing collector from cancelling the others.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        var advertised: ServiceRecord.Registration? = null
        val advertiser = object : ServiceAdvertiser {
            override suspend fun publish(name: String, port: Int, txt: Map<String, String>) {
                // Only the last registration is kept; the discovery below reads its port.
                advertised = ServiceRecord.registration(name, port, txt).also { println("published: $it") }
            }

            override suspend fun update(txt: Map<String, String>) {
                // Keeps the name and port and replaces only the TXT; before any publish it does
                // nothing.
                advertised = advertised?.let { ServiceRecord.registration(it.instanceName, it.port, txt) }
            }

            override suspend fun withdraw() {
                // After a withdraw, discovery answers null.
                advertised = null
            }
        }
        val discovery = object : EndpointResolver {
            override suspend fun endpoint(peer: PeerDescriptor): Endpoint? = advertised?.let { Endpoint("127.0.0.1", it.port) }
        }

        val host = PskHost(HostIdentity(Uuid.random(), args.drop(2).joinToString(" "), "android"), advertiser, scope)
        // LearnedEndpoints starts empty, so discovery alone finds the host; the code lambda
        // answers with the remote's typed code.
        val remote = PskTransport(CompositeEndpointResolver(discovery, LearnedEndpoints()), { args[1] }, scope)
        val commanded = CompletableDeferred<Unit>()
        val inbound = Channel<SyncMessage>(Channel.UNLIMITED)
        // UNDISPATCHED subscribes before launch returns, so nothing the host emits after
        // startAdvertising is missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            host.commands.collect {
                println("host got: $it")
                // Completing again on later commands is a no-op.
                commanded.complete(Unit)
            }
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            remote.inbound.collect {
                println("remote got: $it")
                // The channel is unbounded, so this send never suspends the collector.
                inbound.send(it)
            }
        }
        try {
            host.startAdvertising(args[0])
            // startAdvertising must have called publish, or this throws IllegalStateException.
            val registration = checkNotNull(advertised)
            // TXT values become bytes, as a discovery record carries them, before being parsed
            // back into a descriptor.
            val txt = registration.attributes.associate { (key, value) -> key to value.encodeToByteArray() }
            remote.connect(checkNotNull(ServiceRecord.descriptor(registration.instanceName, txt)))
            remote.send(SyncMessage.command(CommandEnvelope("start", systemWallClock.wallNow())))
            remote.send(SyncMessage.probe(ClockProbe(systemWallClock.wallNow())))
            // Five seconds bound the whole exchange; the host publishes only after it has seen the
            // command.
            withTimeout(5.seconds) {
                commanded.await()
                host.publish(TimerSnapshot("shooting", 120.0, systemWallClock.wallNow()))
                // Two messages are expected, the probe reply and the snapshot, in whichever order
                // they arrive.
                repeat(2) { inbound.receive() }
            }
            false
        } catch (error: SyncError) {
            println("remote failed: ${(remote.takeFailure() ?: error).message}")
            true
        } finally {
            // Runs on success and failure alike, tearing down the remote, the host and every
            // collector.
            remote.disconnect()
            host.stopAdvertising()
            scope.cancel()
        }
    }
    if (failed) exitProcess(1)
}
