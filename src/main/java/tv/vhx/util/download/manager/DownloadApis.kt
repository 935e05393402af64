package tv.vhx.util.download.manager

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.interactors.brand.BrandInteractor

/** The stores and API the download manager reads: downloads in Room, videos of the branded site. */
internal val offlineContentApi get() = VimeoOTTApiClient.offlineContentApi
internal val productApiClient get() = BrandInteractor.siteApiClient
