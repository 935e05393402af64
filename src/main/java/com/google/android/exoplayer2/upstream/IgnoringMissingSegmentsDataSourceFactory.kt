/*
 * Wraps each data source from baseDataSourceFactory in an IgnoreMissingSegmentsDataSource, giving
 * every one the same listener and only the application context of the passed Context.
 */
package com.google.android.exoplayer2.upstream

import android.content.Context

class IgnoringMissingSegmentsDataSourceFactory(
        context: Context,
        private val listener: TransferListener?,
        private val baseDataSourceFactory: DataSource.Factory)
    : DataSource.Factory {

    private val context: Context = context.applicationContext

    override fun createDataSource(): IgnoreMissingSegmentsDataSource =
            IgnoreMissingSegmentsDataSource(context, listener, baseDataSourceFactory.createDataSource())
}
