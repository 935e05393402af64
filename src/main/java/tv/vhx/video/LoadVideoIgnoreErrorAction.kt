package tv.vhx.video

/**
 * Drops every throwable: nothing is logged, rethrown or passed on.
 */
object LoadVideoIgnoreErrorAction : (Throwable) -> Unit {
  override fun invoke(error:Throwable) {
    // No-op, suppress error
  }
}
