package worker

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends one GET and logs the answer. Runs on a background thread.
 */
class UrlRequestTask(private val url: String) : Runnable {

    override fun run() {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            val responseCode = conn.responseCode
            // For status codes of 400 and above, getInputStream throws and the catch logs it.
            val responseText = conn.inputStream.bufferedReader().use { it.readText() }
            Log.d("🔥 FCM", "✅ Token sent. Code: $responseCode Body: $responseText")
            conn.disconnect()
        } catch (e: Exception) {
            Log.e("🔥 FCM", "❌ Error sending token", e)
        }
    }
}
