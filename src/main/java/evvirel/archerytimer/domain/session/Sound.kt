package evvirel.archerytimer.domain.session

/**
 * A cue the timer plays.
 */
sealed class Sound {
    /** Spoken [text]; these cues are debounced. */
    data class voice(val text: String) : Sound()

    /** A whistle of [blasts] blasts; never debounced. */
    data class whistle(val blasts: Int) : Sound()
}
