/*
 * Forwards how an emoji metadata load ended to a LoaderCallback, then shuts down the
 * ThreadPoolExecutor the load ran on.
 */
package androidx.emoji2.text

import callback.LoaderCallback
import java.util.concurrent.ThreadPoolExecutor

/**
 * Passes each result on to callback, then shuts the load's executor down.
 */
class ShutdownExecutorCallback(private val callback: LoaderCallback, private val executor: ThreadPoolExecutor) :
    EmojiCompat.MetadataRepoLoaderCallback() {

    override fun onLoaded(metadataRepo: MetadataRepo) {
        try {
            callback.onLoaded(metadataRepo)
        } finally {
            // In finally, so the executor is shut down even when the forwarded callback throws.
            executor.shutdown()
        }
    }

    override fun onFailed(throwable: Throwable?) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
