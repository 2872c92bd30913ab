package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PeerDescriptor
import java.io.ByteArrayOutputStream
import java.text.BreakIterator
import kotlin.uuid.Uuid

/**
 * The local-network service record: the DNS-SD instance name and the TXT keys every platform
 * agrees on.
 */
object ServiceRecord {

    /**
     * A service registration: the human instance label, the port and the ordered TXT attributes.
     */
    data class Registration(
        val instanceName: String,
        val port: Int,
        val attributes: List<Pair<String, String>>,
    )

    const val serviceType = "_archerytimer._tcp"
    const val txtVersion = "v"
    const val txtDeviceID = "id"
    const val txtKind = "kind"
    const val txtBusy = "busy"

    /**
     * Builds the [Registration] to advertise at `(name, port)` with TXT `txt`. Drops any TXT key
     * that is not DNS-SD-legal or whose `key=value` exceeds 255 bytes; writes the known keys
     * first in their fixed order, then the rest sorted by key.
     */
    fun registration(
        name: String,
        port: Int,
        txt: Map<String, String>,
        fallbackName: String = PeerDescriptor.Kind.android.displayName,
    ): Registration {
        val order = listOf(txtVersion, txtDeviceID, txtKind, txtBusy)
        val attributes = txt
            .filterKeys(::isValidKey)
            .filter { (key, value) -> key.length + 1 + value.encodeToByteArray().size <= 255 }
            .entries
            .sortedWith(compareBy({ order.indexOf(it.key).let { i -> if (i < 0) order.size else i } }, { it.key }))
            .map { it.toPair() }
        return Registration(instanceName(name, fallbackName), port, attributes)
    }

    /**
     * The DNS-SD **instance name** (the human label, not the `_archerytimer._tcp` type): trimmed,
     * the `fallbackName` if blank, and truncated so its **UTF-8** length never exceeds
     * [maxInstanceNameBytes]. Truncation steps by **grapheme cluster** (never splits a code point,
     * never strands a combining mark on a separated base letter).
     */
    fun instanceName(name: String, fallbackName: String = PeerDescriptor.Kind.android.displayName): String {
        val trimmed = name.trim().ifEmpty { fallbackName }
        if (trimmed.encodeToByteArray().size <= maxInstanceNameBytes) return trimmed
        val clusters = BreakIterator.getCharacterInstance()
        clusters.setText(trimmed)
        var end = 0
        var boundary = clusters.next()
        while (boundary != BreakIterator.DONE) {
            // Each boundary re-measures the whole prefix and stops at the first cluster that
            // overflows. If even the first cluster exceeds 63 bytes, end stays 0 and the result is
            // empty.
            if (trimmed.substring(0, boundary).encodeToByteArray().size > maxInstanceNameBytes) break
            end = boundary
            boundary = clusters.next()
        }
        // A cut can land just after a space, so trailing whitespace is trimmed again.
        return trimmed.substring(0, end).trimEnd()
    }

    /** The DNS-SD instance-name label byte budget, counted in UTF-8. */
    const val maxInstanceNameBytes = 63

    /**
     * TXT-key validity: non-empty, printable US-ASCII (0x20–0x7E) and not `=`.
     */
    private fun isValidKey(key: String): Boolean =
        key.isNotEmpty() && key.all { it.code in 0x20..0x7E && it != '=' }

    fun descriptor(serviceName: String, txt: Map<String, ByteArray>): PeerDescriptor? {
        // A record without a well-formed id yields null.
        val id = parseUuid(value(txt, txtDeviceID)) ?: return null
        val kind = value(txt, txtKind)?.let { PeerDescriptor.Kind.fromRaw(it) } ?: PeerDescriptor.Kind.unknown
        // Only the exact value "1" means busy; anything else, or no key at all, means not busy.
        val busy = value(txt, txtBusy) == "1"
        val name = unescape(serviceName).ifEmpty { kind.raw }
        return PeerDescriptor(
            id,
            name,
            kind,
            PeerDescriptor.Transport.localNetwork,
            busy,
        )
    }

    private val uuidPattern = Regex(
        "^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$",
    )

    /**
     * Keys match case-insensitively. When two keys differ only in case, the first in map iteration
     * order wins.
     */
    private fun value(txt: Map<String, ByteArray>, key: String): String? =
        txt.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value?.decodeToString()

    fun parseUuid(text: String?): Uuid? {
        val s = text?.trim() ?: return null
        if (!uuidPattern.matches(s)) return null
        // Any parse failure becomes null rather than an exception.
        return runCatching { Uuid.parse(s.lowercase()) }.getOrNull()
    }

    /**
     * Undoes DNS-SD label escaping: a `\DDD` decimal escape becomes that byte, and a backslash
     * before any other character is dropped.
     */
    fun unescape(name: String): String {
        if ('\\' !in name) return name
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < name.length) {
            val c = name[i]
            // A lone trailing backslash fails this test and is kept literally.
            if (c == '\\' && i + 1 < name.length) {
                // Peek a bounded 3-digit escape so a high-Unicode char following the backslash
                // (which makes the substring one UTF-16 unit) can never throw on toInt().
                val digits = name.substring(i + 1, minOf(i + 4, name.length))
                // The ≤255 check keeps the value to one byte: "\032" becomes a space. With "\256"
                // only the backslash is dropped, and "256" stays as text.
                if (digits.length == 3 && digits.all { it.isDigit() } && digits.toInt() <= 255) {
                    out.write(digits.toInt())
                    i += 4
                    continue
                }
                i++
            }
            val cp = name.codePointAt(i)
            // Output is gathered as bytes so that consecutive escapes can form one UTF-8
            // character: "\195\169" decodes to "é".
            out.write(String(Character.toChars(cp)).encodeToByteArray())
            i += Character.charCount(cp)
        }
        // Malformed byte sequences decode to U+FFFD instead of throwing.
        return out.toByteArray().decodeToString()
    }
}
