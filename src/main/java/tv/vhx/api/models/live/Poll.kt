package tv.vhx.api.models.live

/** A poll of a live event, with its options; [Option.selected] marks the viewer's answer. */
data class Poll(
    val id: String? = null,
    val question: String? = null,
    val state: String? = null,
    val options: List<Option>? = null
) {
    data class Option(
        var id: String? = null,
        var optionText: String? = null,
        var selected: Boolean = false
    )
}
