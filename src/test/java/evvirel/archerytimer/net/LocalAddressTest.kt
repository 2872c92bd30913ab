/*
 * Checks how LocalAddress picks the address to use and which IPv4 ranges count as private. Each
 * skipped entry differs from a plain LAN interface in one way: it is down, loopback, virtual or
 * point-to-point, has a tun name or a WireGuard display name, or has a public address. Among the
 * interfaces that remain, wlan0 beats eth0, which beats usb0.
 */
package evvirel.archerytimer.net

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LocalAddressTest {
    /**
     * All other flags keep their defaults, which the choice test needs to describe a usable
     * interface.
     */
    private fun lan(name: String, address: String, displayName: String = name) =
        LocalAddress.Interface(name = name, displayName = displayName, ipv4 = listOf(address))

    @Test
    fun `the best private address of a real LAN interface is chosen`() {
        val skipped = listOf(
            LocalAddress.Interface("wlan1", isUp = false, ipv4 = listOf("192.168.1.11")),
            LocalAddress.Interface("lo", isLoopback = true, ipv4 = listOf("10.0.0.1")),
            LocalAddress.Interface("wlan2", isVirtual = true, ipv4 = listOf("192.168.1.12")),
            LocalAddress.Interface("wlan3", isPointToPoint = true, ipv4 = listOf("192.168.1.13")),
            lan("tun0", "10.8.0.2"),
            lan("wlan4", "10.8.0.3", displayName = "WireGuard Tunnel"),
            lan("wlan5", "203.0.113.5"),
        )
        val other = lan("usb0", "10.1.1.1")
        val ethernet = lan("eth0", "192.168.1.2")
        val wifi = lan("wlan0", "172.16.0.2")
        // Dropping the winner each time shows the order, ending in null when nothing qualifies.
        assertEquals("172.16.0.2", LocalAddress.choose(skipped + other + ethernet + wifi))
        assertEquals("192.168.1.2", LocalAddress.choose(skipped + other + ethernet))
        assertEquals("10.1.1.1", LocalAddress.choose(skipped + other))
        assertEquals(null, LocalAddress.choose(skipped))
    }

    @Test
    fun `only the three RFC 1918 ranges are private`() {
        listOf("10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.1").forEach { assertTrue(LocalAddress.isPrivate(it), it) }
        // 172.15 and 172.32 sit just outside the /12, and 192.169 outside 192.168/16. Loopback is
        // not private, and a three-part address is rejected.
        listOf("11.0.0.1", "172.15.0.1", "172.32.0.1", "192.169.0.1", "127.0.0.1", "10.0.0").forEach { assertFalse(LocalAddress.isPrivate(it), it) }
    }
}
