package androidx.emoji2.text

import android.content.Context
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import callback.LoaderCallback
import java.util.concurrent.Executor

/**
 * Loads the emoji font from its font provider and builds the metadata from it. The executor o
 * must be set under lock m before a(...) is called.
 */
class n_2(private val context: Context, private val request: FontRequest) : h_2 {
    val m = Any()
    lateinit var o: Executor

    override fun a(callback: LoaderCallback) {
        val executor = synchronized(m) { o }
        executor.execute {
            try {
                val result = FontsContractCompat.fetchFonts(context, null, request)
                if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
                    throw RuntimeException("fetchFonts failed (${result.statusCode})")
                }
                val font = result.fonts.firstOrNull()
                if (font == null || font.resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                    throw RuntimeException("fetchFonts result is not OK (${font?.resultCode})")
                }
                val typeface = FontsContractCompat.buildTypeface(context, null, arrayOf(font))
                    ?: throw RuntimeException("Unable to build the emoji typeface.")
                val buffer = TypefaceCompatUtil.mmap(context, null, font.uri)
                    ?: throw RuntimeException("Unable to open the emoji font file.")
                callback.onLoaded(MetadataRepo.create(typeface, buffer))
            } catch (t: Throwable) {
                callback.onFailed(t)
            }
        }
    }

    companion object {
        /**
         * The font request of the system's emoji-font provider, looked up by emoji2; null where
         * the device has none.
         */
        fun forDefaultProvider(context: Context): n_2? =
            DefaultEmojiCompatConfig.DefaultEmojiCompatConfigFactory(null)
                .queryForDefaultFontRequest(context)?.let { n_2(context, it) }
    }
}
