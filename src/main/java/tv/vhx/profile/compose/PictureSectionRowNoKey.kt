package tv.vhx.profile.compose

/** Default content type of the picture row items: none. */
object PictureSectionRowNoKey : Function1<Any?, Any?> {
    /**
     * Every item maps to null, so all items share one type.
     */
    override fun invoke(item: Any?): Any? = null
}
