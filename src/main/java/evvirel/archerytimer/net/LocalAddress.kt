package evvirel.archerytimer.net

import java.net.Inet4Address
import java.net.NetworkInterface

object LocalAddress {

    /**
     * A network interface to consider, with the signals used to rank and filter it.
     */
    data class Interface(
        val name: String,
        val displayName: String = name,
        val isUp: Boolean = true,
        val isLoopback: Boolean = false,
        val isVirtual: Boolean = false,
        val isPointToPoint: Boolean = false,
        val ipv4: List<String>,
    )

    /**
     * Pick the best LAN IP from [interfaces]. Skips loopback, down, virtual, point-to-point
     * and interfaces whose name/display-name look like tunnels or virtual networks; then keeps only
     * RFC 1918 (private) IPv4 addresses, and ranks Wi-Fi over Ethernet over everything else.
     */
    fun choose(interfaces: List<Interface>): String? {
        return interfaces
            .filter { it.isUp && !it.isLoopback && !it.isVirtual && !it.isPointToPoint && !looksVirtual(it) }
            .mapNotNull { iface -> iface.ipv4.firstOrNull(::isPrivate)?.let { iface to it } }
            .sortedBy { (iface, _) -> rank(iface) }
            .firstOrNull()?.second
    }

    /** Gather this device's interfaces and pick the best private LAN IPv4, or null. */
    fun current(): String? {
        // Any exception during enumeration yields null instead of propagating.
        return runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().map { iface ->
                Interface(
                    name = iface.name.orEmpty(),
                    displayName = iface.displayName.orEmpty(),
                    isUp = runCatching { iface.isUp }.getOrDefault(false),
                    isLoopback = runCatching { iface.isLoopback }.getOrDefault(true),
                    isVirtual = iface.isVirtual,
                    isPointToPoint = runCatching { iface.isPointToPoint }.getOrDefault(false),
                    ipv4 = iface.inetAddresses
                        .toList()
                        .filterIsInstance<Inet4Address>()
                        .mapNotNull { it.hostAddress },
                )
            }
            choose(interfaces)
        }.getOrNull()
    }

    /** True for RFC 1918 private IPv4 addresses. */
    fun isPrivate(address: String): Boolean {
        val parts = address.split('.').mapNotNull { it.toIntOrNull() }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        val (a, b) = parts
        return a == 10 ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168)
    }

    /**
     * Lower is better: Wi-Fi first, then Ethernet, then everything else.
     */
    private fun rank(iface: Interface): Int {
        val name = iface.name.lowercase()
        val display = iface.displayName.lowercase()
        return when {
            // Wi-Fi is tested before Ethernet, so a display name containing both "wireless" and
            // "ethernet" ranks 0.
            name.startsWith("wlan") || name.startsWith("wl") || name.startsWith("swlan") || name.startsWith("ap") ||
                display.contains("wi-fi") || display.contains("wifi") || display.contains("wireless") ||
                display.contains("wlan") || display.contains("802.11") -> 0
            name.startsWith("eth") || name.startsWith("en") || display.contains("ethernet") -> 1
            else -> 2
        }
    }

    /** Interfaces that are tunnels or virtual networks rather than a real LAN. */
    private fun looksVirtual(iface: Interface): Boolean {
        val name = iface.name.lowercase()
        val display = iface.displayName.lowercase()
        val badNames = listOf(
            "docker", "br-", "veth", "virbr", "vmnet", "vboxnet", "utun", "tun", "tap",
            "ppp", "ipsec", "wg", "tailscale", "zt", "llw", "awdl", "bridge", "rmnet",
            "ccmni", "dummy", "p2p",
        )
        val badDisplay = listOf(
            "virtual", "vmware", "virtualbox", "hyper-v", "vethernet", "tap-", "tap adapter",
            "vpn", "wireguard", "tailscale", "zerotier", "hamachi", "loopback", "bluetooth",
            "pseudo", "teredo", "isatap", "wi-fi direct", "docker", "wsl",
        )
        // Names match by prefix and display names by substring, so "tun" also excludes "tunl0".
        return badNames.any { name.startsWith(it) } || badDisplay.any { display.contains(it) }
    }
}
