package evvirel.archerytimer.domain.sync

import kotlinx.serialization.Serializable

/**
 * How long the timer's shooting and preparation periods last, in seconds.
 */
@Serializable
data class TimerConfiguration(val shootingSeconds: Int, val preparationSeconds: Int)
