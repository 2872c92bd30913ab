/*
 * Wraps a shared flow so producers emit without suspending. Late collectors see only new values,
 * unless latest keeps the last one for them.
 */
package evvirel.archerytimer.domain.sync

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A hot stream of values to every current collector. [yield] never waits: a collector that
 * falls behind loses its oldest values. With [latest], a new collector gets the last value at
 * once.
 */
class Broadcast<T>(latest: Boolean = false) {
    /**
     * The 64 extra slots with DROP_OLDEST mean tryEmit never fails: an overflow evicts the oldest
     * buffered value instead.
     */
    private val flow = MutableSharedFlow<T>(
        replay = if (latest) 1 else 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val stream: Flow<T> = flow.asSharedFlow()

    fun yield(value: T) {
        flow.tryEmit(value)
    }
}
