/*
 * Lazily creates one process-wide SimpleCache in the videos folder of the app cache directory,
 * evicting least recently used content beyond 10 MB.
 */
package com.ralritec.app.ui.common.video

import android.content.Context
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

object VideoCache {
    private var cache: SimpleCache? = null

    /**
     * 10 MB LRU cache for video streaming in ExoPlayer.
     */
    fun getCache(context: Context): SimpleCache {
        // Only the first call's context matters; later calls return the stored cache whatever
        // context they pass. The limit is 10 * 1024 * 1024 = 10485760 bytes.
        if (cache == null) {
            cache = SimpleCache(
                    File(context.cacheDir, "videos"),
                    LeastRecentlyUsedCacheEvictor(
                            (10 * 1024 * 1024).toLong()
                    )
            )
        }
        return cache!!
    }
}
