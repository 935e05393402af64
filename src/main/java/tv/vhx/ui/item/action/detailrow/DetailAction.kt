package tv.vhx.ui.item.action.detailrow

import tv.vhx.controllers.ItemActionsController

/**
 * One cell in the detail-screen action row. The adapter just renders what it's given.
 */
sealed class DetailAction {
    data class Like(val active: Boolean) : DetailAction()
    data class NotForMe(val active: Boolean) : DetailAction()
    /**
     * Only Download carries state. The adapter maps state through downloadLabelRes and
     * downloadIconRes, and shows percent only for DOWNLOAD_ACTIVE_STATES.
     */
    data class Download(val state: Int, val percent: Int) : DetailAction()
    data class MyList(val onList: Boolean) : DetailAction()
    data object Trailer : DetailAction()

    /** A generic action from [ItemActionsController]. */
    data class Secondary(val action: ItemActionsController.Action) : DetailAction()
}
