package androidx.emoji2.text

import callback.LoaderCallback

/**
 * Loads the emoji metadata and reports the result to the callback.
 */
interface h_2 {
    fun a(callback: LoaderCallback)
}
