package tv.vhx.interactors.collection

import io.reactivex.schedulers.Schedulers
import tv.vhx.api.client.local.VimeoOTTLocalStorage

/** The device's own resume info for series and playlists (which episode to go on with). */
object ContinueWatchingInteractor {
    fun deleteLocalResumeInfoById(id: Long) {
        VimeoOTTLocalStorage.LocalResumeInfoStorage.delete(id).subscribeOn(Schedulers.io()).onErrorComplete().subscribe()
    }
}
