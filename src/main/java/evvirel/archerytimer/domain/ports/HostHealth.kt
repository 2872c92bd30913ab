package evvirel.archerytimer.domain.ports

/**
 * How the host's session is doing, as reported on [TimerHost.health].
 */
sealed class HostHealth {
    /** Listening and advertised. */
    data object healthy : HostHealth()

    /** Still listening, but advertising failed. */
    data class degraded(val error: SyncError) : HostHealth()

    /** The session could not start or stopped listening. */
    data class failed(val error: SyncError) : HostHealth()
}
