package callback

import androidx.emoji2.text.MetadataRepo

/**
 * Told once how an emoji metadata load ended.
 */
interface LoaderCallback {
    fun onLoaded(metadataRepo: MetadataRepo)

    fun onFailed(throwable: Throwable?)
}
