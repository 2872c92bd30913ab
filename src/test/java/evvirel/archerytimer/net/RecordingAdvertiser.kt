/*
 * A test double for ServiceAdvertiser that records each publish, update and withdraw as a short
 * line of text and keeps the TXT map last advertised, so tests can check both the sequence of
 * calls and the current advertisement.
 */
package evvirel.archerytimer.net

import java.io.IOException
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred

/**
 * The caller's advertiser in tests: records each call, and keeps what is advertised now.
 */
class RecordingAdvertiser(private val failPublish: Boolean = false) : ServiceAdvertiser {
    /**
     * A synchronized list, so tests can read it while coroutines on other threads append.
     */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Volatile
    var txt: Map<String, String> = emptyMap()

    /** While set and not complete, a withdraw waits on it, holding up the advertising queue. */
    @Volatile
    var holdWithdraw: CompletableDeferred<Unit>? = null

    override suspend fun publish(name: String, port: Int, txt: Map<String, String>) {
        // The throw happens before anything is recorded, so a failed publish leaves both calls and
        // txt unchanged.
        if (failPublish) throw IOException("no mDNS")
        calls += "publish $name $port"
        this.txt = txt
    }

    override suspend fun update(txt: Map<String, String>) {
        calls += "update busy=${txt["busy"]}"
        this.txt = txt
    }

    override suspend fun withdraw() {
        calls += "withdraw"
        // "withdraw" is recorded before the wait, so a test can see it while txt still holds the
        // old map.
        holdWithdraw?.await()
        txt = emptyMap()
    }
}
