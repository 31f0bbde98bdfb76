package com.ralritec.app.ui.common.video

import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import java.io.IOException

/**
 * [DefaultLoadErrorHandlingPolicy] whose minimum loadable retry count is `Int.MAX_VALUE` and whose
 * [getRetryDelayMsFor] returns a fixed 3000 ms for an [IOException].
 */
class VideoLoadErrorPolicy : DefaultLoadErrorHandlingPolicy() {

    /**
     * dataType, loadDurationMs and errorCount are ignored. Since exception is typed IOException?,
     * any non-null exception gets 3000 ms and only null yields C.TIME_UNSET.
     */
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val exception: IOException? = loadErrorInfo.exception
        // 3000 ms for an IOException; C.TIME_UNSET otherwise.
        return if (exception is IOException) 3000L else -9223372036854775807L
    }

    /**
     * Int.MAX_VALUE, so the minimum retry count never runs out.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
        return Int.MAX_VALUE
    }
}
