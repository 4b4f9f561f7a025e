package androidx.emoji2.text

import android.content.Context
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import java.util.concurrent.Executor

/**
 * Loads the emoji font from its font provider and builds the metadata from it. The executor
 * must be set under lock before load is called.
 */
class FontProviderMetadataLoader(private val context: Context, private val request: FontRequest) :
    EmojiCompat.MetadataRepoLoader {
    val lock = Any()
    lateinit var executor: Executor

    override fun load(callback: EmojiCompat.MetadataRepoLoaderCallback) {
        val executor = synchronized(lock) { this.executor }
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
        fun forDefaultProvider(context: Context): FontProviderMetadataLoader? =
            DefaultEmojiCompatConfig.DefaultEmojiCompatConfigFactory(null)
                .queryForDefaultFontRequest(context)?.let { FontProviderMetadataLoader(context, it) }
    }
}
