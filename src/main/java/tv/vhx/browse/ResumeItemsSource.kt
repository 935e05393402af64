/*
 * Supplies resume rows as a state flow that starts from the given items. Each load refreshes the
 * user's resume list and replaces the flow value with the newly mapped items.
 */
package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ContextParent

class ResumeItemsSource(
    list: List<Item>,
    private val collectionWithItems: CollectionWithItems<Item>,
    private val contextParent: ContextParent.Collection.Resume,
    private val viewModel: BrowseContentViewModel
) : ItemsSource<BrowseRowItem> {
    /**
     * Seeded from the constructor list, so collectors get rows before any load.
     */
    override val flow: MutableStateFlow<List<BrowseRowItem>> =
        MutableStateFlow(resumeItemsMapper(collectionWithItems, contextParent, list))

    override fun load() {
        // The refresh subscription joins the view model's composite disposable and is disposed
        // along with it.
        UserController.withResumeManager { resumeManager ->
            resumeManager.refresh(13).subscribe { resumePage, _ ->
                // A failed refresh keeps the rows already shown
                if (resumePage != null) {
                    flow.value = resumeItemsMapper(collectionWithItems, contextParent, resumePage.itemsPage.items)
                }
            }.addTo(viewModel.compositeDisposable)
        }
    }
}
