/*
 * A fun interface, so any lambda returning a WallTime implements it.
 */
package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.sync.WallTime

/**
 * A clock that tells the wall time, in seconds since the epoch.
 */
fun interface WallClock {
    fun wallNow(): WallTime
}
