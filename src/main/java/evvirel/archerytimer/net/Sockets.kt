package evvirel.archerytimer.net

import java.io.FileDescriptor
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketOption

/** Shared `java.net` policy for the host listener and the dialer. */
object Sockets {

    /** Idle seconds before TCP keepalive probes begin. */
    const val KEEPALIVE_IDLE_SECONDS = 5

    /**
     * Enables TCP keepalive **plus the short idle** time, so a half-open connection is reset
     * instead of lingering for the default idle time. Keepalive is portable; `TCP_KEEPIDLE` is
     * not, so it is set by reflection and silently skipped where absent.
     */
    fun enableKeepalive(socket: Socket) {
        try {
            socket.keepAlive = true
        } catch (_: Exception) {
            // Without keepalive on, the idle time has no effect, so it is not attempted.
            return
        }
        // The desktop option is tried first; the Android path runs only when it fails.
        if (jdkKeepIdle(socket)) return
        androidKeepIdle(socket)
    }

    /** Desktop JVM: set `ExtendedSocketOptions.TCP_KEEPIDLE` via `Socket.setOption`. */
    private fun jdkKeepIdle(socket: Socket): Boolean = try {
        val optionsClass = Class.forName("jdk.net.ExtendedSocketOptions")
        val option = optionsClass.getField("TCP_KEEPIDLE").get(null) as SocketOption<*>
        // Looked up reflectively, so this compiles and runs where jdk.net is absent.
        Socket::class.java.getMethod("setOption", SocketOption::class.java, Any::class.java)
            .invoke(socket, option, KEEPALIVE_IDLE_SECONDS)
        true
    } catch (_: Throwable) {
        false
    }

    /**
     * Android: there is no `setOption`, but `android.system.Os.setsockoptInt` sets the raw
     * `TCP_KEEPIDLE` on the descriptor of a `ParcelFileDescriptor` made from the socket.
     * Everything is reached by reflection, so it silently no-ops off Android.
     */
    private fun androidKeepIdle(socket: Socket): Boolean = try {
        val pfdClass = Class.forName("android.os.ParcelFileDescriptor")
        val pfd = pfdClass.getMethod("fromSocket", Socket::class.java).invoke(null, socket)
        try {
            val descriptor = pfdClass.getMethod("getFileDescriptor").invoke(pfd)
            val os = Class.forName("android.system.Os")
            val constants = Class.forName("android.system.OsConstants")
            val ipproto = constants.getField("IPPROTO_TCP").getInt(null)
            val keepIdle = 4 // Linux TCP_KEEPIDLE
            os.getMethod(
                "setsockoptInt",
                FileDescriptor::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            ).invoke(null, descriptor, ipproto, keepIdle, KEEPALIVE_IDLE_SECONDS)
            true
        } finally {
            // Closed even when setsockoptInt throws, so the ParcelFileDescriptor made from the
            // socket is always released.
            pfdClass.getMethod("close").invoke(pfd)
        }
    } catch (_: Throwable) {
        false
    }

    /**
     * Messages meaning "there is currently no usable path at all": the network is down or
     * unreachable, or no route to the host exists. A *refused* connection is a different thing —
     * the network is up, the peer isn't listening.
     */
    private val MISSING_NETWORK = listOf(
        "ENETDOWN", "ENETUNREACH", "EHOSTUNREACH", "EHOSTDOWN",
        "Network is down", "Network is unreachable", "No route to host", "Host is down",
    )

    /**
     * True when no usable path exists for [error] at all: a [NoRouteToHostException] anywhere in
     * the cause chain, or a message matching one of [MISSING_NETWORK].
     */
    fun isMissingNetwork(error: Throwable): Boolean = error.chain().any { e ->
        e is NoRouteToHostException ||
            MISSING_NETWORK.any { e.message?.contains(it, ignoreCase = true) == true }
    }

    /**
     * True when the connection looks **refused** — the network is usable but the peer's port is
     * closed. Never true when [isMissingNetwork] holds. The refused forms are the `ECONNREFUSED`
     * spellings plus a [ConnectException] without a message.
     */
    fun isRefused(error: Throwable): Boolean {
        // A missing path takes precedence: a chain holding both a refused and an unreachable
        // message counts as missing network.
        if (isMissingNetwork(error)) return false
        return error.chain().any { e ->
            REFUSED.any { e.message?.contains(it, ignoreCase = true) == true } ||
                (e is ConnectException && e.message == null)
        }
    }

    /**
     * These are matched as case-insensitive substrings of any message in the cause chain.
     */
    private val REFUSED = listOf("ECONNREFUSED", "Connection refused")

    /** The throwable and its causes, bounded to eight levels. */
    private fun Throwable.chain(): Sequence<Throwable> =
        generateSequence(this) { it.cause?.takeIf { next -> next !== it } }.take(8)

    /** "ClassName: message", or just the class name when there is no message. */
    fun describe(error: Throwable): String =
        listOfNotNull(error.javaClass.simpleName, error.message).joinToString(": ")
}
