package tv.vhx.api.models.video

import android.content.Context
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import io.reactivex.Single
import tv.vhx.VHXApplication

/**
 * Renews the offline DRM (Widevine) license of a downloaded video and stores it with its new
 * expiry. A video without DRM, or whose download holds no license yet, is given back as it is.
 */
fun OfflineVideo.updateLicense(context: Context): Single<OfflineVideo> = Single.fromCallable {
    val url = licenseUrl
    val keySetId = offlineLicenseId
    if (hasDrm() && url != null && keySetId != null) {
        val dataSource = DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(context, context.packageName))
        val helper = OfflineLicenseHelper.newWidevineInstance(url, dataSource, DrmSessionEventListener.EventDispatcher())
        try {
            val renewed = helper.renewLicense(keySetId)
            val remainingSeconds = helper.getLicenseDurationRemainingSec(renewed).first
            offlineLicenseId = renewed
            expirationDate = System.currentTimeMillis() + remainingSeconds * 1000
            VHXApplication.offlineContentDatabase.offlineVideos().updateLicense(id, url, expirationDate, renewed)
        } finally {
            helper.release()
        }
    }
    this
}
