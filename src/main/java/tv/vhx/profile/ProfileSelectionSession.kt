package tv.vhx.profile

/** Process-level memory of whether a profile has been selected. */
object ProfileSelectionSession {
    /** Whether a profile has been selected since this process started. */
    @Volatile
    var hasSelectedProfile: Boolean = false
        private set

    /** Marks that the user has picked (or been auto-assigned) a profile this process. */
    fun onProfileSelected() {
        hasSelectedProfile = true
    }

    /** Clears the selection memory. */
    fun reset() {
        hasSelectedProfile = false
    }
}
