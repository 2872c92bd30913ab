/*
 * Checks form only: "123456" passes, and "12345a" fails on its last character.
 */
package evvirel.archerytimer.domain.sync

/**
 * The code that pairs a remote with a host: six ASCII digits.
 */
object PairingCode {
    fun isValid(code: String): Boolean = code.length == 6 && code.all { it in '0'..'9' }
}
