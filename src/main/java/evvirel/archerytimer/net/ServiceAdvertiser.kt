package evvirel.archerytimer.net

/**
 * Publishes this device as a `_archerytimer._tcp` service.
 */
interface ServiceAdvertiser {
    suspend fun publish(name: String, port: Int, txt: Map<String, String>)
    /**
     * Takes only TXT attributes; the name and port are not passed again.
     */
    suspend fun update(txt: Map<String, String>)
    suspend fun withdraw()
}
