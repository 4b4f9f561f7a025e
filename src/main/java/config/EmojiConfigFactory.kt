package config

import android.content.Context
import androidx.emoji2.text.h_2
import androidx.emoji2.text.n_2

/**
 * The emoji config for the system's emoji-font provider.
 */
class EmojiConfig(val metadataLoader: h_2)

object EmojiConfigFactory {
    // Null where the device has no emoji-font provider.
    fun create(context: Context): EmojiConfig? = n_2.forDefaultProvider(context)?.let { EmojiConfig(it) }
}
