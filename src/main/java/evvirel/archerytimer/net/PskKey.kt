/*
 * The host and a remote each compute the key locally from the same code and host id, so both reach
 * the same key only when their codes match.
 */
package evvirel.archerytimer.net

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.uuid.Uuid

/**
 * Derives the TLS pre-shared key from a pairing code and the host's id, the same on the host and
 * on a remote.
 */
object PskKey {
    /** HMAC-SHA256 keyed by the host id's bytes, over the code's UTF-8 bytes: 32 bytes. */
    fun derive(pairingCode: String, hostId: Uuid): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // The id's 16 bytes are the HMAC key, and the code is the message.
        mac.init(SecretKeySpec(hostId.toByteArray(), "HmacSHA256"))
        return mac.doFinal(pairingCode.encodeToByteArray())
    }
}
