package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet

/** A live event's chat: the newest messages first, paged back through the room's history. */
class LiveChatView : LiveEngagementView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
