package task

import android.content.SharedPreferences
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.edit

import com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4.MainActivity

/**
 * Keeps each finished page as last_url, which MainActivity reads on the next start, and hands
 * links that leave the app to other apps.
 */
class AppWebViewClient(private val activity: MainActivity, private val prefs: SharedPreferences) :
    WebViewClient() {

    // True stops the WebView from loading the URL.
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        MainActivity.openExternalUrl(activity, url)

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        prefs.edit { putString("last_url", url) }
    }
}
