/*
 * Hosts one full-screen WebView that loads a web app, picking its start page from an order number
 * in the launch URI, an allowed deep-link extra, the last saved URL or a default view. Along the
 * way onCreate asks for location and notification permissions, starts an immediate Play update
 * when one is offered, requests a store review once usage thresholds are met, and fetches the FCM
 * token. syncDeviceToken sends a changed token on a background TaskRunner thread, and
 * waitForNetwork registers one NetworkCallback for later. lastSentToken is read from preferences
 * before the token fetch starts, so an unchanged token is not sent again.
 */
package com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4

import task.AppWebViewClient
import task.ChromeClient
import task.NetworkCallback
import app.task.TaskRunner

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging

import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * Loaded from "last_sent_token" in onCreate; syncDeviceToken skips any token equal to it.
     */
    var lastSentToken: String? = null
    var tokenDelivered = false
    lateinit var webView: WebView
    var connectivityManager: ConnectivityManager? = null
    /**
     * Set once the first callback is registered, so further waitForNetwork calls do nothing;
     * nothing here resets it.
     */
    var networkCallbackRegistered = false
    var tokenSendPending = false

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.parseColor("#252525")
        window.navigationBarColor = Color.parseColor("#252525")

        webView = WebView(this).apply {
            // Inside apply, this is the WebView, so the WebView becomes the whole content view.
            setContentView(this)
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                setGeolocationEnabled(true)
                // Every load goes to the network and bypasses the HTTP cache.
                cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
            }
            webChromeClient = ChromeClient()
        }

        // Only permissions not yet granted are collected, and the request is skipped when the list
        // is empty.
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions += Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // never ask for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 123)
        }

        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val prefs = getSharedPreferences("BTBookTaxiPrefs", MODE_PRIVATE)
        lastSentToken = prefs.getString("last_sent_token", null)

        val appUpdateManager = AppUpdateManagerFactory.create(this)
        // The check is asynchronous, and the immediate flow starts only when an update is
        // available and IMMEDIATE is allowed for it.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                appUpdateManager.startUpdateFlow(info, this, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
            }
        }

        val appPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // The counter is increased and saved on every onCreate, and the install time is written
        // only while none is stored.
        val launchCount = appPrefs.getInt("launchCount", 0) + 1
        val installDate = appPrefs.getLong("installDate", 0L)
        val hasPromptedForReview = appPrefs.getBoolean("hasPromptedForReview", false)
        appPrefs.edit {
            putInt("launchCount", launchCount)
            if (installDate == 0L) putLong("installDate", System.currentTimeMillis())
        }
        // Integer division gives whole days, so 2.9 days (250,560,000 ms / 86,400,000) counts as
        // 2.
        val daysSinceInstall = (System.currentTimeMillis() - installDate) / (1000 * 60 * 60 * 24)

        // The flag is saved right after the request, whether or not the review flow succeeds, so
        // the prompt is tried at most once.
        if (!hasPromptedForReview && launchCount >= 5 && daysSinceInstall >= 3) {
            val manager = ReviewManagerFactory.create(this)
            manager.requestReviewFlow().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    manager.launchReviewFlow(this, reviewInfo)
                }
            }
            appPrefs.edit { putBoolean("hasPromptedForReview", true) }
        }

        val webViewPrefs = getSharedPreferences("WebViewPrefs", MODE_PRIVATE)
        // Precedence: an order_no query parameter, then an allowed deepLink extra, then the saved
        // last_url, then a default URL. For example, the default view name is encoded as
        // BOOK%20TAXI%20NOW%20(Mobile).
        var url = webViewPrefs.getString("last_url", null)
        val viewName = intent?.extras?.getString("viewName") ?: "BOOK TAXI NOW (Mobile)"
        val deepLink = intent?.getStringExtra("deepLink")

        val orderNo = intent?.data?.getQueryParameter("order_no")
        if (!orderNo.isNullOrEmpty()) {
            url = "https://www.evnerex.com/start/YOUR_APP_ID?platform=mobile#appName=YOUR_APP_NAME&row=$orderNo&view=General_Detail"
        } else if (!deepLink.isNullOrEmpty() && isAllowedDeepLink(deepLink)) {
            url = deepLink
        } else if (url.isNullOrEmpty()) {
            url = "https://www.evnerex.com/start/YOUR_APP_ID?platform=mobile&view=${Uri.encode(viewName)}"
        }

        // The client is attached before loadUrl so that it also sees the first navigation.
        webView.webViewClient = AppWebViewClient(this, webViewPrefs)
        Log.d("MainActivityBT", "🌐 Loading URL: $url")
        webView.loadUrl(url)

        // The success listener runs on the main thread once FCM returns the token.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            syncDeviceToken(token)
        }
    }

    /**
     * The notification intent uses SINGLE_TOP, so a running instance gets new links here. Unlike
     * onCreate, a rejected deep link is only logged and nothing else is loaded.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val deepLink = intent?.getStringExtra("deepLink")
        val orderNo = intent?.data?.getQueryParameter("order_no")

        if (!orderNo.isNullOrEmpty()) {
            val url = "https://www.evnerex.com/start/YOUR_APP_ID?platform=mobile#appName=YOUR_APP_NAME&row=$orderNo&view=General_Detail"
            Log.d("MainActivityBT", "🔗 Opening order URL: $url")
            webView.loadUrl(url)
        } else if (!deepLink.isNullOrEmpty()) {
            Log.d("MainActivityBT", "📥 DeepLink received via onNewIntent: $deepLink")
            if (isAllowedDeepLink(deepLink)) {
                webView.loadUrl(deepLink)
            } else {
                Log.w("MainActivityBT", "⚠️ Blocked unsafe deepLink: $deepLink")
            }
        }
    }

    private fun isAllowedDeepLink(link: String): Boolean {
        val uri = Uri.parse(link)
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        val host = uri.host ?: return false
        return (link.startsWith("https://www.evnerex.com/") && host.equals("www.evnerex.com", ignoreCase = true)) ||
            (link.startsWith("https://ride-service.example") && host.equals("ride-service.example", ignoreCase = true))
    }

    private fun syncDeviceToken(newToken: String) {
        // While lastSentToken is null, every token goes on to be sent.
        if (lastSentToken == newToken) return

        val prefs = getSharedPreferences("BTBookTaxiPrefs", MODE_PRIVATE)
        var deviceUUID = prefs.getString("device_uuid", null)
        // The UUID is made once and kept under "device_uuid", the same key
        // MyFirebaseMessagingService uses.
        if (deviceUUID == null) {
            deviceUUID = UUID.randomUUID().toString()
            prefs.edit { putString("device_uuid", deviceUUID) }
        }

        // The send runs on a new thread, which keeps network work off the main thread.
        Thread(TaskRunner(this, newToken, deviceUUID, 0)).start()
    }

    fun waitForNetwork(token: String) {
        // Only the token passed on the first call is bound to the callback; later calls with
        // another token change nothing.
        if (connectivityManager != null && !networkCallbackRegistered) {
            val networkRequest = NetworkRequest.Builder().build()
            connectivityManager?.registerNetworkCallback(
                networkRequest,
                NetworkCallback(this, token)
            )
            networkCallbackRegistered = true
        }
    }

    companion object {
        // Opens non-http links and pages outside EvneRex in an external app
        fun openExternalUrl(activity: MainActivity, url: String?): Boolean {
            if (url.isNullOrEmpty()) return false
            return try {
                // "http" already matches "https". Only a URL whose host is evnerex.com or one of
                // its subdomains stays in the WebView.
                if (url.startsWith("http") || url.startsWith("https")) {
                    val isEvneRexUrl = Uri.parse(url).host?.let { it.equals("evnerex.com", ignoreCase = true) || it.endsWith(".evnerex.com", ignoreCase = true) } == true
                    if (!isEvneRexUrl) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // NEW_TASK starts the external app in its own task.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(intent)
                        true
                    } else false
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)
                    true
                }
            } catch (e: Exception) {
                // A failed launch, such as no app for the scheme, is logged and still reported as
                // handled.
                Log.e("MainActivityBT", "❌ Could not handle external URL: $url", e)
                true
            }
        }
    }
}
