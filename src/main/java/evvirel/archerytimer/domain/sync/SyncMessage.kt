/*
 * Each case wraps one payload type. The polymorphic serializer writes a type discriminator holding
 * the subclass's serial name (by default its qualified class name) beside the payload, so renaming
 * or moving a case changes the wire form.
 */
package evvirel.archerytimer.domain.sync

import kotlinx.serialization.Serializable

/**
 * A message between a remote and the host, coded by [SyncCoding].
 */
@Serializable
sealed class SyncMessage {
    @Serializable
    data class configure(val configuration: TimerConfiguration) : SyncMessage()

    @Serializable
    data class display(val assignment: LineAssignment) : SyncMessage()

    @Serializable
    data class command(val envelope: CommandEnvelope) : SyncMessage()

    @Serializable
    data class probe(val probe: ClockProbe) : SyncMessage()

    @Serializable
    data class probeReply(val probe: ClockProbe) : SyncMessage()

    @Serializable
    data class snapshot(val snapshot: TimerSnapshot) : SyncMessage()
}
