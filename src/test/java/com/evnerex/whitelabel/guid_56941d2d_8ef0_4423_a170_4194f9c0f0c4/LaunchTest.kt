/*
 * Robolectric tests of the launch path: SplashActivity sends the token and hands over to
 * MainActivity, which loads the default view, colours both system bars and asks for the location
 * and notification permissions not yet granted. Each test starts its own TokenEndpoint and points
 * the app at it through the script.url property; tearDown stops it.
 */
package com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4

import android.Manifest
import android.content.Context
import android.graphics.Color
import endpoint.TokenEndpoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Set in the property initializer so the URL is in place before a test builds any activity.
     */
    private val endpoint = TokenEndpoint().also { System.setProperty("script.url", it.url) }

    @After
    fun tearDown() = endpoint.close()

    @Test
    fun launcherSendsTokenThenMainActivityLoadsDefaultView() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Lets the token listener posted to the main looper run, which starts the send thread.
        ShadowLooper.idleMainLooper()
        val prefs = splash.getSharedPreferences("BTBookTaxiPrefs", Context.MODE_PRIVATE)
        await { prefs.getString("last_sent_token", null) != null }
        // Read under the devices key "", because the splash may send no device ID and the endpoint
        // files a POST without uuid under that key.
        assertEquals(prefs.getString("last_sent_token", null), endpoint.devices[""]?.token)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(
            "https://www.evnerex.com/start/YOUR_APP_ID?platform=mobile&view=BOOK%20TAXI%20NOW%20(Mobile)",
            shadowOf(main.webView).lastLoadedUrl
        )
        assertEquals(Color.parseColor("#252525"), main.window.statusBarColor)
        assertEquals(Color.parseColor("#252525"), main.window.navigationBarColor)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(123, request.requestCode)
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            request.requestedPermissions.toList()
        )
    }

    @Test
    fun permissionPromptAsksOnlyForThoseNotGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(
            listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList()
        )
        // With all three granted, no permission request is made at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).lastRequestedPermission)
    }
}

/** Waits for a background send to land, idling the main looper between looks. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        // Gives up after 10 seconds with "timed out" rather than hanging the run.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs whatever background work has posted to the main thread before looking again.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
