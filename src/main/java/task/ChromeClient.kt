package task

import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient

/**
 * Grants the page's geolocation requests; MainActivity enables geolocation and asks for the
 * location permissions.
 */
class ChromeClient : WebChromeClient() {

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // Not retained: the page asks again next time.
        callback?.invoke(origin, true, false)
    }
}
