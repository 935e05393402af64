package com.valrebex.player.live

import android.os.Handler
import android.os.Looper
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** Asks the API for a live video every [POLL_INTERVAL] ms until its status differs from [videoInfo]'s, then reports the new info once. */
class VHXLiveVideoStatusTask(
    private val videoInfo: VHXVideoInfo,
    private val onResult: (Result) -> Unit
) {
    sealed class Result {
        class Success(val vhxVideoInfo: VHXVideoInfo) : Result()
        class Failure(val throwable: Throwable) : Result()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var request: Disposable? = null
    private var failures = 0

    private val poll: Runnable = Runnable {
        request = OttClient.instance.videoInfo(videoInfo.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ info ->
                failures = 0
                if (info.liveStatus != videoInfo.liveStatus) onResult(Result.Success(info)) else schedule()
            }, { error ->
                if (++failures >= MAX_FAILURES) onResult(Result.Failure(error)) else schedule()
            })
    }

    private fun schedule(): Boolean = handler.postDelayed(poll, POLL_INTERVAL)

    fun start() {
        stop()
        failures = 0
        schedule()
    }

    fun stop() {
        handler.removeCallbacks(poll)
        request?.dispose()
    }

    companion object {
        const val POLL_INTERVAL = 10_000L
        private const val MAX_FAILURES = 3
    }
}

class VHXLiveStreamPlaybackFailedException(cause: Throwable? = null) : Exception("The live stream cannot be played", cause)
