/*
 * A null line means nothing is shown; none builds that empty assignment, stamped with its time.
 */
package evvirel.archerytimer.domain.sync

import kotlinx.serialization.Serializable

/**
 * The shooting line shown, or none, as assigned [at] a time.
 */
@Serializable
data class LineAssignment(val line: String?, val at: WallTime) {
    val isEmpty: Boolean get() = line == null

    companion object {
        fun none(at: WallTime) = LineAssignment(null, at)
    }
}
