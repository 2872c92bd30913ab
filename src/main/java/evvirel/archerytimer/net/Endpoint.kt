package evvirel.archerytimer.net

/** A peer's resolved network location. */
data class Endpoint(val host: String, val port: Int)
