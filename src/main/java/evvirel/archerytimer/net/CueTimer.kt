package evvirel.archerytimer.net

/**
 * A clock plus cancellable one-shot delayed posts, used by [CueScheduler].
 */
interface CueTimer {
    /** Current clock time, milliseconds. */
    fun nowMillis(): Long

    /** Run [action] once at clock time [atMillis]. Cancellable via [cancel]. */
    fun postAt(atMillis: Long, token: Any, action: () -> Unit)

    /** Cancel every pending [postAt] posted with [token]. */
    fun cancel(token: Any)
}
