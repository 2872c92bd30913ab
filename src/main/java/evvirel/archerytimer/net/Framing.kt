package evvirel.archerytimer.net

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Length-prefixed framing.
 *
 * Each frame:
 *   bytes 0..3  ASCII magic "ARCH" (0x41 0x52 0x43 0x48)
 *   bytes 4..7  body length, UInt32 big-endian
 *   bytes 8..   body — a [SyncCoding] payload
 *
 * The magic lets a reader detect stream desynchronization (or a stray
 * connection) at the very next frame. A wrong magic or an out-of-range
 * length throws [Violation]; the caller tears the connection down —
 * there is no resync within a stream. A partial frame at stream end
 * throws [EOFException].
 */
object Framing {
    /** "ARCH" as a big-endian UInt32. */
    const val MAGIC: Int = 0x41524348
    /**
     * 4 bytes of magic plus 4 bytes of length.
     */
    const val HEADER_SIZE: Int = 8

    /** Hard ceiling on a frame body (64 KiB): an oversized length is
     *  rejected before any allocation. */
    const val MAX_BODY: Int = 64 * 1024

    /** A framing violation: bad magic or an out-of-range length. */
    class Violation(message: String) : IOException(message)

    /** A complete wire frame (header + body) ready to send. */
    fun frame(body: ByteArray): ByteArray {
        // Zero-length bodies are refused because read treats length <= 0 as a Violation.
        require(body.isNotEmpty() && body.size <= MAX_BODY) { "frame body of ${body.size} bytes" }
        // A 100-byte body gives a 108-byte frame.
        val out = ByteArray(HEADER_SIZE + body.size)
        putU32(out, 0, MAGIC)
        putU32(out, 4, body.size)
        body.copyInto(out, HEADER_SIZE)
        return out
    }

    /** Write one framed message to [output] and flush it. */
    fun write(output: OutputStream, body: ByteArray) {
        output.write(frame(body))
        output.flush() // no buffered latency on the socket
    }

    /**
     * Read one framed message's body from [input], blocking (the caller
     * owns the socket's read timeout). Returns `null` on a clean EOF at
     * a frame boundary; throws [EOFException] on a partial frame and
     * [Violation] on bad magic or an out-of-range length.
     */
    fun read(input: InputStream): ByteArray? {
        val header = ByteArray(HEADER_SIZE)
        // Clean EOF: zero bytes where a frame header should start.
        val first = input.read()
        // -1 before any header byte is a clean end; EOF after this point means a partial frame.
        if (first < 0) return null
        header[0] = first.toByte()
        // The first byte is read alone so that a clean EOF can be told apart from a truncated
        // header.
        readFully(input, header, 1, HEADER_SIZE - 1) // mid-header EOF throws

        val magic = getU32(header, 0)
        val length = getU32(header, 4)
        if (magic != MAGIC) throw Violation("bad magic 0x%08X".format(magic))
        // getU32 yields a signed Int, so a length with its top bit set reads as negative and fails
        // here. The check runs before the body is allocated.
        if (length <= 0 || length > MAX_BODY) throw Violation("bad length $length")

        val body = ByteArray(length)
        readFully(input, body, 0, length)
        return body
    }

    /**
     * Fill exactly [length] bytes at [offset] of [buffer] from [input].
     * An EOF before the buffer filled throws [EOFException].
     */
    @Throws(IOException::class)
    private fun readFully(input: InputStream, buffer: ByteArray, offset: Int, length: Int) {
        var done = 0
        while (done < length) {
            // read may return fewer bytes than asked, so the loop keeps reading until the range is
            // full.
            val n = input.read(buffer, offset + done, length - done)
            if (n < 0) throw EOFException("stream ended mid-frame")
            done += n
        }
    }

    private fun putU32(buf: ByteArray, at: Int, value: Int) {
        // Big-endian: most significant byte first.
        buf[at] = (value ushr 24).toByte()
        buf[at + 1] = (value ushr 16).toByte()
        buf[at + 2] = (value ushr 8).toByte()
        buf[at + 3] = value.toByte()
    }

    /**
     * "and 0xFF" stops byte sign extension: byte 0x80 contributes 128, not -128.
     */
    private fun getU32(buf: ByteArray, at: Int): Int =
        ((buf[at].toInt() and 0xFF) shl 24) or
            ((buf[at + 1].toInt() and 0xFF) shl 16) or
            ((buf[at + 2].toInt() and 0xFF) shl 8) or
            (buf[at + 3].toInt() and 0xFF)
}
