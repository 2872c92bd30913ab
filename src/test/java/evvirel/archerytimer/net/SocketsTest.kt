/*
 * Checks how Sockets sorts connection failures by walking an exception and its causes, how it
 * formats an exception for display, and that it switches on TCP keepalive on a live socket.
 */
package evvirel.archerytimer.net

import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SocketsTest {
    @Test
    fun `failures are read through the cause chain, a missing network before a refusal`() {
        val refused = ConnectException("Connection refused")
        assertTrue(Sockets.isRefused(IOException("dial", refused)))
        assertTrue(Sockets.isRefused(ConnectException()))
        assertFalse(Sockets.isMissingNetwork(refused))
        assertTrue(Sockets.isMissingNetwork(IOException("dial", NoRouteToHostException())))
        // The message names an unreachable network while the cause is a refusal. Missing network
        // wins, and isRefused is then false, so the two checks never both hold.
        val both = IOException("connect failed: ENETUNREACH", refused)
        assertTrue(Sockets.isMissingNetwork(both))
        assertFalse(Sockets.isRefused(both))
        // The simple class name is followed by the message, or stands alone when the message is
        // null.
        assertEquals("ConnectException: Connection refused", Sockets.describe(refused))
        assertEquals("ConnectException", Sockets.describe(ConnectException()))
    }

    @Test
    fun `keepalive is turned on`() {
        val loopback = InetAddress.getLoopbackAddress()
        // Port 0 lets the OS choose a free port. Binding to loopback keeps the test off any real
        // network.
        ServerSocket(0, 1, loopback).use { server ->
            Socket(loopback, server.localPort).use { socket ->
                Sockets.enableKeepalive(socket)
                assertTrue(socket.keepAlive)
            }
        }
    }
}
