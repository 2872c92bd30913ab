/*
 * Remote-side port: connect to one discovered host, then send over that link and collect the
 * host's messages from inbound. When a connection does not come up, takeFailure hands back why.
 */
package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.SyncMessage
import kotlinx.coroutines.flow.Flow

/**
 * A remote's connection to one host: connects to a peer, sends messages and receives the
 * host's.
 */
interface ControlTransport {
    val inbound: Flow<SyncMessage>

    suspend fun isConnected(): Boolean
    suspend fun connect(peer: PeerDescriptor)
    suspend fun send(message: SyncMessage)
    suspend fun disconnect()
    suspend fun takeFailure(): SyncError?
}
