/*
 * Shaped as an RxJava retryWhen handler: each HTTP 404 error becomes a two-second timer whose
 * emission lets the source resubscribe, while any other error is re-emitted and stops the
 * retrying.
 */
package tv.vhx.ui.subscription

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import retrofit2.HttpException
import java.util.concurrent.TimeUnit

object ActivationCodeRetry : Function<Flowable<Throwable>, Publisher<*>> {

    override fun apply(throwableFlowable: Flowable<Throwable>): Flowable<*> {
        return throwableFlowable.flatMap {
            if (it is HttpException && it.code() == 404) {
                return@flatMap Flowable.timer(2000, TimeUnit.MILLISECONDS)
            }

            Flowable.error<Long>(it)
        }
    }

}
