/*
 * Checks the frame format: a header of magic and body length, then the body, read back from
 * in-memory streams.
 */
package evvirel.archerytimer.net

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class FramingTest {
    private fun read(bytes: ByteArray) = Framing.read(ByteArrayInputStream(bytes))

    /**
     * A bare header with any magic and length and no body, used to feed read malformed input.
     */
    private fun header(magic: Int, length: Int) = ByteBuffer.allocate(Framing.HEADER_SIZE).putInt(magic).putInt(length).array()

    @Test
    fun `a frame reads back as its body, and write writes the same bytes`() {
        val body = "hello".encodeToByteArray()
        val frame = Framing.frame(body)
        // The first four bytes are the magic, readable as ASCII.
        assertEquals("ARCH", frame.copyOf(4).decodeToString())
        assertContentEquals(body, read(frame))
        val out = ByteArrayOutputStream()
        Framing.write(out, body)
        assertContentEquals(frame, out.toByteArray())
    }

    @Test
    fun `a broken stream throws and a clean end gives null`() {
        // Each bad header throws Violation rather than EOFException, so the header is checked
        // before any body is read. The bad headers are a different magic, a zero length, and one
        // byte over MAX_BODY.
        assertFailsWith<Framing.Violation> { read(header(0x41524349, 3)) }
        assertFailsWith<Framing.Violation> { read(header(Framing.MAGIC, 0)) }
        assertFailsWith<Framing.Violation> { read(header(Framing.MAGIC, Framing.MAX_BODY + 1)) }
        val frame = Framing.frame(byteArrayOf(1, 2, 3))
        // A frame cut one byte short is an EOFException. An empty stream is a clean end between
        // frames and gives null.
        assertFailsWith<EOFException> { read(frame.copyOf(frame.size - 1)) }
        assertNull(read(ByteArray(0)))
        // An empty body cannot be framed, matching the zero-length rule on read.
        assertFailsWith<IllegalArgumentException> { Framing.frame(ByteArray(0)) }
    }
}
