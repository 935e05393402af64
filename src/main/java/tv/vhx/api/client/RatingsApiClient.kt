/*
 * Wraps the rating endpoints of ApiServicesV2, passing the site id, the current user id and the
 * API value of the rated type with each request.
 */
package tv.vhx.api.client

import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.ApiServicesV2
import tv.vhx.api.RestClient
import tv.vhx.api.models.rating.RatableType
import tv.vhx.api.models.rating.RatingResponse
import tv.vhx.api.models.rating.RatingType
import tv.vhx.util.Branded

class RatingsApiClient(
    private val siteId: String = Branded.siteId.toString()
) {

    /**
     * A null user id becomes an empty string, so requests are still made when signed out, unlike
     * CommentsApiClient, whose viewer calls return null instead.
     */
    private val userId: String
        get() = VHXApplication.preferences.userId ?: ""

    private val api: ApiServicesV2
        get() = RestClient.apiServicesV2

    fun get(type: RatableType, id: Long): Single<RatingResponse> =
        api.getRating(siteId, userId, type.apiValue, id)

    /**
     * Only the rating's apiValue is sent, not the enum itself.
     */
    fun post(type: RatableType, id: Long, rating: RatingType): Single<RatingResponse> =
        api.postRating(siteId, userId, type.apiValue, id, rating.apiValue)

    fun delete(type: RatableType, id: Long): Completable =
        api.deleteRating(siteId, userId, type.apiValue, id)

}
