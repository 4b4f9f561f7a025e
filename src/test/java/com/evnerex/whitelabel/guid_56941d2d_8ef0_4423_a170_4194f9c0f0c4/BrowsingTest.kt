/*
 * Robolectric tests of MainActivity's WebView: which URL it loads on launch and on a new intent,
 * which links its client keeps or sends to other apps, that a finished page becomes the next
 * launch URL, and that geolocation prompts are granted. Activities are built with setup, which
 * runs create through resume, and the shadow WebView's last loaded URL is read back. The start-URL
 * test shares the WebViewPrefs file with the client's last_url writes, so it clears that file
 * before checking the default view.
 */
package com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val orderPage = "https://www.evnerex.com/start/YOUR_APP_ID?platform=mobile#appName=YOUR_APP_NAME&row=42&view=General_Detail"
    private val allowed = "https://ride-service.example/ride/7"

    private fun intent(order: Boolean = false, deepLink: String? = null) = Intent(app, MainActivity::class.java).apply {
        // The order_no of 42 here is expected back as row=42 in orderPage.
        if (order) data = Uri.parse("cityrides://open?order_no=42")
        putExtra("deepLink", deepLink)
    }

    private fun startUrl(intent: Intent) =
        shadowOf(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().webView).lastLoadedUrl

    @Test
    fun startUrlTakesOrderThenAllowedDeepLinkThenLastUrlThenDefaultView() {
        app.getSharedPreferences("WebViewPrefs", Context.MODE_PRIVATE).edit().putString("last_url", "https://www.evnerex.com/saved").commit()
        // Order wins over a deep link, and an allowed deep link wins over the saved page; a host
        // that only starts with the allowed one is refused, and the saved last_url is used.
        assertEquals(orderPage, startUrl(intent(order = true, deepLink = allowed)))
        assertEquals(allowed, startUrl(intent(deepLink = allowed)))
        assertEquals("https://www.evnerex.com/saved", startUrl(intent(deepLink = "https://ride-service.example.other/x")))
        app.getSharedPreferences("WebViewPrefs", Context.MODE_PRIVATE).edit().clear().commit()
        // With nothing saved, the viewName extra becomes the view parameter, URL-encoded: "Rides &
        // more" turns into Rides%20%26%20more.
        assertEquals(
            "https://www.evnerex.com/start/YOUR_APP_ID?platform=mobile&view=Rides%20%26%20more",
            startUrl(intent().putExtra("viewName", "Rides & more"))
        )
    }

    @Test
    fun newIntentOpensOrderOrAllowedLinkAndBlocksUnsafeOne() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = shadowOf(controller.get().webView)
        controller.newIntent(intent(order = true))
        assertEquals(orderPage, webView.lastLoadedUrl)
        controller.newIntent(intent(deepLink = allowed))
        assertEquals(allowed, webView.lastLoadedUrl)
        // An http link is refused, so the WebView keeps the previous URL.
        controller.newIntent(intent(deepLink = "http://www.evnerex.com/x"))
        assertEquals(allowed, webView.lastLoadedUrl)
    }

    @Test
    fun ownSiteStaysInWebViewOtherLinksGoOutAndFinishedPageIsNextStart() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val client = shadowOf(activity.webView).webViewClient
        shadowOf(activity).clearNextStartedActivities()
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://www.evnerex.com/a"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A link that names the site only in its query, and a tel: link, both leave the WebView as
        // an ACTION_VIEW intent flagged NEW_TASK alone.
        for (url in listOf("https://maps.example.org/?q=www.evnerex.com", "tel:+15550100")) {
            @Suppress("DEPRECATION")
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, url))
            val out = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, out.action)
            assertEquals(Uri.parse(url), out.data)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, out.flags)
        }

        client.onPageFinished(activity.webView, "https://www.evnerex.com/trips")
        // A fresh activity starts at the page the client just saved.
        assertEquals("https://www.evnerex.com/trips", startUrl(intent()))
    }

    @Test
    fun geolocationPromptIsGranted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var answer: Triple<String?, Boolean, Boolean>? = null
        shadowOf(activity.webView).webChromeClient.onGeolocationPermissionsShowPrompt(
            "https://www.evnerex.com",
            GeolocationPermissions.Callback { origin, allow, retain -> answer = Triple(origin, allow, retain) }
        )
        assertEquals(Triple("https://www.evnerex.com", true, false), answer)
    }
}
