/*
 * Encodes messages to UTF-8 JSON bytes and back through the sealed class's serializer. decode
 * turns any decoding exception into null instead of throwing.
 */
package evvirel.archerytimer.domain.sync

import kotlinx.serialization.json.Json

/**
 * The wire coding of a [SyncMessage]: UTF-8 JSON.
 */
object SyncCoding {
    fun encode(message: SyncMessage): ByteArray =
        Json.encodeToString(SyncMessage.serializer(), message).encodeToByteArray()

    /** Null for a body that is not a message. */
    fun decode(body: ByteArray): SyncMessage? =
        runCatching { Json.decodeFromString(SyncMessage.serializer(), body.decodeToString()) }.getOrNull()
}
