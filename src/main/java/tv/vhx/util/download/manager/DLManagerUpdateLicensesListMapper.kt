/*
 * Identity mapper for RxJava chains: returns the same list of offline videos it receives.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerUpdateLicensesListMapper : Function<List<OfflineVideo>, List<OfflineVideo>> {
    override fun apply(it: List<OfflineVideo>): List<OfflineVideo> = it
}
