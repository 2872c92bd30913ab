package evvirel.archerytimer.net

import java.io.IOException
import java.util.Collections

/**
 * The caller's advertiser in tests: records each call, and keeps what is advertised now.
 */
class RecordingAdvertiser(private val failPublish: Boolean = false) : ServiceAdvertiser {
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Volatile
    var txt: Map<String, String> = emptyMap()

    override suspend fun publish(name: String, port: Int, txt: Map<String, String>) {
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
        txt = emptyMap()
    }
}
