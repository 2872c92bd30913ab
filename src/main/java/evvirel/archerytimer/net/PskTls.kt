/*
 * Builds Bouncy Castle PSK TLS endpoints. Both sides use the same fixed identity, so only the key
 * decides whether a handshake succeeds.
 */
package evvirel.archerytimer.net

import java.security.SecureRandom
import org.bouncycastle.tls.BasicTlsPSKIdentity
import org.bouncycastle.tls.PSKTlsClient
import org.bouncycastle.tls.PSKTlsServer
import org.bouncycastle.tls.TlsClient
import org.bouncycastle.tls.TlsPSKIdentityManager
import org.bouncycastle.tls.TlsServer
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto

/**
 * The PSK TLS peers that the host and a remote handshake with, under one fixed identity.
 */
object PskTls {
    /**
     * The client sends this identity; the server never checks it.
     */
    private val IDENTITY = "archerytimer".encodeToByteArray()

    fun client(key: ByteArray): TlsClient =
        PSKTlsClient(BcTlsCrypto(SecureRandom()), BasicTlsPSKIdentity(IDENTITY, key))

    /**
     * Answers any identity with a fresh copy of [key]: a handshake zero-fills the array it was
     * given, so the session's own must never be handed out.
     */
    fun server(key: () -> ByteArray): TlsServer =
        PSKTlsServer(
            BcTlsCrypto(SecureRandom()),
            object : TlsPSKIdentityManager {
                // No identity hint is sent to clients.
                override fun getHint(): ByteArray? = null

                // key is called on every lookup, so each handshake reads the key current at that
                // moment; the identity argument is ignored.
                override fun getPSK(identity: ByteArray): ByteArray = key().copyOf()
            },
        )
}
