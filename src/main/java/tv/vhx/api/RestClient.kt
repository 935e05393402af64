package tv.vhx.api

import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.VHXApplication
import tv.vhx.interactors.logs.ApiLoggingInteractor

/**
 * The HTTP side of the API clients: Retrofit services on [VHXApplication.preferences]' baseUrl (v2 under
 * baseUrl/v2/), sending the viewer's OAuth token. Built on first use; [reset] drops them, e.g. after the
 * base URL changed.
 */
object RestClient {

    const val QA1_SERVER = "https://api-qa1.streamco.example"

    private var retrofits: Map<String, Retrofit> = emptyMap()

    val apiServices: ApiServices get() = create(ApiServices::class.java)

    val apiServicesV2: ApiServicesV2 get() = create(ApiServicesV2::class.java, "v2/")

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val token = VHXApplication.preferences.run { sessionOAuthToken ?: privateOAuthToken }
            // The QA settings' "Invalidate tokens" sends, in place of the viewer's token, one the server never issued.
            val invalid = VHXApplication.preferences.invalidateToken
            chain.proceed(chain.request().newBuilder().apply { token?.let { header("Authorization", if (invalid) "Bearer invalid_token_test" else it.authorization) } }.build())
        }.addInterceptor(ApiLoggingInteractor.interceptor).build()
    }

    @Synchronized
    fun <T> create(service: Class<T>, path: String = ""): T {
        val base = VHXApplication.preferences.baseUrl.trimEnd('/') + "/" + path
        val retrofit = retrofits[base] ?: Retrofit.Builder()
            .baseUrl(base)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build().also { retrofits = retrofits + (base to it) }
        return retrofit.create(service)
    }

    @Synchronized
    fun reset() {
        retrofits = emptyMap()
    }
}
