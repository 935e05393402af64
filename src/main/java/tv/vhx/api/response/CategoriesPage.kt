/*
 * One page of category collections with its pagination, held by the shared list-page base type.
 */
package tv.vhx.api.response

import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Pagination

class CategoriesPage(items: List<Collection> = emptyList(), pagination: Pagination = Pagination.empty) : ItemListPage<Collection>(items, pagination)
