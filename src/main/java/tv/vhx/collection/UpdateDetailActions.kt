package tv.vhx.collection

/**
 * Updates the view state with freshly built detail actions for the current item.
 */
private fun ItemDetailsViewModel.updateDetailActions(isOnMyList: Boolean) {
    // Both the item context and the view state must exist, otherwise nothing changes.
    val item = _itemContext.value?.item ?: return
    val state = _itemDetailsViewState.value ?: return

    _itemDetailsViewState.value = state.copy(detailActions = buildDetailActions(item))
}
