package tv.vhx.controllers.access

/** The answer to "may the viewer do this?". */
sealed class AccessResult {
    object Granted : AccessResult()

    sealed class AccessDenied : AccessResult() {
        /** Needs a signed-in user. */
        object NotAuthenticated : AccessDenied()
        /** Not allowed for this viewer at all. */
        object NotAllowed : AccessDenied()
    }
}
