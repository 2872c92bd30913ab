/*
 * Host-side port: startAdvertising with a pairing code opens the session. After that, each kind of
 * remote message arrives on its own flow, and publish pushes snapshots out to the connected
 * remotes. health and authenticationGivenUp report when the session degrades or stops.
 */
package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.sync.CommandEnvelope
import evvirel.archerytimer.domain.sync.LineAssignment
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.TimerSnapshot
import kotlinx.coroutines.flow.Flow

/**
 * The host side of sync: advertises the timer, takes what remotes send and publishes the
 * timer's snapshots to them.
 */
interface TimerHost {
    val commands: Flow<CommandEnvelope>
    val configurations: Flow<TimerConfiguration>
    val displays: Flow<LineAssignment>
    val authenticationGivenUp: Flow<Unit>
    val health: Flow<HostHealth>

    suspend fun startAdvertising(pairingCode: String)
    suspend fun stopAdvertising()
    suspend fun rename(name: String)
    suspend fun publish(snapshot: TimerSnapshot)
}
