package evvirel.archerytimer.domain.sync

import kotlin.uuid.Uuid

/**
 * The upper-case hyphenated form of [id], as it is advertised.
 */
fun uuidString(id: Uuid): String = id.toString().uppercase()
