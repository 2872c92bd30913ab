/*
 * Checks how ServiceRecord builds a DNS-SD registration and reads a peer back from a browsed
 * service. The tests cover which TXT entries it keeps and in what order, how it shortens an
 * instance name, and how it turns a TXT map into a PeerDescriptor.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.uuidString
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.uuid.Uuid

class ServiceRecordTest {
    @Test
    fun `a registration keeps legal TXT entries, the known keys first`() {
        // The entries with key "", "a=b", "ké" and "long" are expected to be dropped. "long" + "="
        // + 251 bytes makes 256, while "fits" + "=" + 250 makes exactly 255.
        val txt = mapOf(
            "zeta" to "z", "busy" to "0", "alpha" to "a", "kind" to "android", "id" to "X", "v" to "1",
            "" to "empty", "a=b" to "equals", "ké" to "accent", "long" to "x".repeat(251), "fits" to "x".repeat(250),
        )
        val registration = ServiceRecord.registration("Range 1", 5000, txt)
        assertEquals(
            listOf("v", "id", "kind", "busy", "alpha", "fits", "zeta"),
            registration.attributes.map { it.first },
        )
    }

    @Test
    fun `an instance name is trimmed, falls back when blank and is cut on a grapheme boundary`() {
        assertEquals("Range 1", ServiceRecord.instanceName("  Range 1 "))
        // Whitespace trims to empty, so the fallback is used. In the next check, "a" plus 20
        // three-byte graphemes is 61 bytes, and a 21st would make 64, so the cut never leaves an
        // "e" without its accent.
        assertEquals("Android", ServiceRecord.instanceName("   "))
        // "e" and a combining acute are one grapheme of three bytes.
        assertEquals("a" + "e\u0301".repeat(20), ServiceRecord.instanceName("a" + "e\u0301".repeat(30)))
    }

    @Test
    fun `a descriptor is read from TXT in any case`() {
        val id = Uuid.random()
        // The keys are in mixed case. The escaped name turns \195\169 into "é" and \032 into a
        // space.
        val txt = mapOf("ID" to uuidString(id), "Kind" to "android", "BUSY" to "1").mapValues { it.value.encodeToByteArray() }
        assertEquals(
            PeerDescriptor(id, "Café 1", PeerDescriptor.Kind.android, PeerDescriptor.Transport.localNetwork, true),
            ServiceRecord.descriptor("Caf\\195\\169\\0321", txt),
        )
        // An empty name becomes "unknown" and a missing kind becomes unknown. A busy value of
        // "true" counts as not busy, unlike the "1" above.
        val notBusy = ServiceRecord.descriptor("", mapOf("id" to id.toString(), "busy" to "true").mapValues { it.value.encodeToByteArray() })
        assertEquals(PeerDescriptor(id, "unknown", PeerDescriptor.Kind.unknown, PeerDescriptor.Transport.localNetwork, false), notBusy)
        // An id that cannot be parsed makes the whole descriptor null, not just a field.
        assertNull(ServiceRecord.descriptor("Range 1", mapOf("id" to "not-an-id".encodeToByteArray())))
    }
}
