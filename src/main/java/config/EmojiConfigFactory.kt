package config

import android.content.Context
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.FontProviderMetadataLoader

/**
 * The emoji config for the system's emoji-font provider.
 */
class EmojiConfig(val metadataLoader: EmojiCompat.MetadataRepoLoader)

object EmojiConfigFactory {
    // Null where the device has no emoji-font provider.
    fun create(context: Context): EmojiConfig? = FontProviderMetadataLoader.forDefaultProvider(context)?.let { EmojiConfig(it) }
}
