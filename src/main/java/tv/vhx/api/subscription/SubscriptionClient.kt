/*
 * Wraps the subscription endpoints in Retrofit calls and turns each RxJava Single into a callback
 * result. Methods that take a callback send their Single through call. call observes on the
 * Android main thread and sorts the outcome into Success, Failed (an HTTP error with its response)
 * or NetworkError (any other throwable). The checkSubscriptionStatus overloads that return a
 * Single skip that wrapping, so their callers subscribe and choose threads themselves.
 */
package tv.vhx.api.subscription

import android.content.Context
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url
import tv.vhx.api.RestClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.SubscriptionAuthentication
import tv.vhx.api.models.subscription.SubscriptionPurchase

/**
 * The API's sign-in, customer and purchase calls for the brand's product [productId]. Callbacks run on the main
 * thread with [RequestResult].
 */
class SubscriptionClient(context: Context, private val productId: Long) {

    interface Api {
        @POST("authenticate")
        fun authenticate(@Body body: SubscriptionAuthentication): Single<AuthenticationResponse>

        @GET
        fun authenticationStatus(@Url statusUrl: String): Single<OAuthToken>

        @GET("customers/me")
        fun me(): Single<Customer>

        /**
         * Email and product_id become query parameters; Retrofit leaves out a query parameter
         * whose value is null.
         */
        @GET("customers")
        fun customer(@Query("email") email: String?, @Query("product_id") productId: Long): Single<Customer>

        @POST("customers/purchase")
        fun purchase(@Body body: SubscriptionPurchase): Single<CustomerWithOAuth>

        @POST("customers/restore")
        fun restore(@Body body: SubscriptionPurchase): Single<CustomerWithOAuth>
    }

    /**
     * Failed means the server answered with an HTTP error. NetworkError carries any other failure,
     * such as a lost connection or a body that could not be converted.
     */
    sealed class RequestResult<T> {
        class Success<T>(val value: T) : RequestResult<T>()
        class Failed<T>(val error: RequestError) : RequestResult<T>()
        class NetworkError<T>(val error: Throwable) : RequestResult<T>()
    }

    /** An HTTP error answer: its code and body. */
    class RequestError(val response: Response<*>?) {
        /**
         * Read lazily, so the error body stream is consumed at most once, and only when bodyAs
         * asks for it.
         */
        private val body: String? by lazy { response?.errorBody()?.string() }
        /**
         * Any parse failure, or a missing body, yields null instead of throwing.
         */
        fun <T> bodyAs(type: Class<T>): T? = runCatching { Gson().fromJson(body, type) }.getOrNull()
    }

    /**
     * A getter, so RestClient.create runs on every use rather than once per client.
     */
    private val api: Api get() = RestClient.create(Api::class.java)

    fun authenticate(authentication: SubscriptionAuthentication, callback: (RequestResult<AuthenticationResponse>) -> Unit) =
        call(api.authenticate(authentication), callback)

    /**
     * map widens the type to OAuthToken? so the Single matches the nullable callback type.
     */
    fun checkAuthenticationStatus(authentication: SubscriptionAuthentication, statusURI: String, callback: (RequestResult<OAuthToken?>) -> Unit) =
        call(api.authenticationStatus(statusURI).map<OAuthToken?> { it }, callback)

    /** The signed-in customer. */
    fun checkSubscriptionStatus(): Single<Customer> = api.me()

    fun checkSubscriptionStatus(email: String?): Single<Customer> = api.customer(email, productId)

    fun checkSubscriptionStatus(email: String?, callback: (RequestResult<Customer?>) -> Unit) =
        call(api.customer(email, productId).map<Customer?> { it }, callback)

    fun checkAccountStatus(email: String, callback: (RequestResult<Customer?>) -> Unit) = checkSubscriptionStatus(email, callback)

    fun purchase(purchase: SubscriptionPurchase, callback: (RequestResult<CustomerWithOAuth?>) -> Unit) =
        call(api.purchase(purchase).map<CustomerWithOAuth?> { it }, callback)

    fun findCustomerByBilling(purchase: SubscriptionPurchase, callback: (RequestResult<CustomerWithOAuth?>) -> Unit) =
        call(api.restore(purchase).map<CustomerWithOAuth?> { it }, callback)

    /**
     * Only Retrofit's HttpException carries a response for RequestError; every other error is
     * reported as a network error.
     */
    private fun <T> call(single: Single<T>, callback: (RequestResult<T>) -> Unit) {
        single.observeOn(AndroidSchedulers.mainThread()).subscribe({ callback(RequestResult.Success(it)) }, { error ->
            callback(if (error is HttpException) RequestResult.Failed(RequestError(error.response())) else RequestResult.NetworkError(error))
        })
    }
}
