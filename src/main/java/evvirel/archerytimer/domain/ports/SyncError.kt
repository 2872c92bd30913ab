package evvirel.archerytimer.domain.ports

/**
 * Why hosting or connecting failed. It is thrown, or handed out by
 * [ControlTransport.takeFailure] and [HostHealth].
 */
sealed class SyncError(message: String) : Exception(message) {
    /** The peer refused the connection: nothing listens on its port. */
    object unreachable : SyncError("unreachable")

    /** No endpoint is known for the peer. */
    object noRoute : SyncError("no route")

    /** The pairing code is missing or not a valid code. */
    object rejected : SyncError("rejected")

    /** There is no open link to send on. */
    object notConnected : SyncError("not connected")

    /** No usable network path exists. */
    class networkUnavailable(val detail: String) : SyncError("network unavailable: $detail")

    /** The host could not listen or advertise. */
    class listenerFailed(val detail: String) : SyncError("listener failed: $detail")

    /** TCP was up but the PSK handshake did not complete. */
    class handshakeFailed(val detail: String) : SyncError("handshake failed: $detail")
}
