package com.google.android.exoplayer2.upstream

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.C

/** Wraps [upstream]: a media segment the server no longer has (404, as on live streams) reads as empty instead of failing playback. */
class IgnoreMissingSegmentsDataSource(
    private val context: Context,
    listener: TransferListener?,
    private val upstream: DataSource
) : DataSource by upstream {

    private var missing = false

    init {
        listener?.let(upstream::addTransferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        missing = false
        return try {
            upstream.open(dataSpec)
        } catch (e: HttpDataSource.InvalidResponseCodeException) {
            if (e.responseCode != 404 || dataSpec.uri.lastPathSegment.orEmpty().endsWith(".m3u8")) throw e
            missing = true
            0
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        if (missing) C.RESULT_END_OF_INPUT else upstream.read(buffer, offset, length)

    override fun getUri(): Uri? = upstream.uri

    override fun close() {
        missing = false
        upstream.close()
    }
}
