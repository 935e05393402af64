package tv.vhx.api.models.collection

/** The pictures a row draws over its items, by position. */
fun getOverlayAssets(collection: Collection): List<Overlay.Asset>? = collection.overlayAssets
