/*
 * Robolectric tests of sending the token: MainActivity's POST with the device ID and its skip once
 * a token is recorded as sent, the retry through a single NetworkCallback after a failed send, and
 * the service's onNewToken GET with a timestamp. FirebaseMessaging's token task is already
 * complete, so result is read without waiting.
 */
package com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4

import android.content.Context
import android.net.ConnectivityManager
import com.google.firebase.messaging.FirebaseMessaging
import endpoint.TokenEndpoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class TokenSyncTest {
    private val endpoint = TokenEndpoint().also { System.setProperty("script.url", it.url) }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BTBookTaxiPrefs", Context.MODE_PRIVATE)
    private val token = FirebaseMessaging.getInstance().token.result

    @After
    fun tearDown() = endpoint.close()

    @Test
    fun mainActivityPostsTokenWithDeviceIdOnceAndRemembersThe200() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { activity.lastSentToken == token }
        val uuid = prefs.getString("device_uuid", null)!!
        assertEquals(token, endpoint.devices[uuid]?.token)
        assertTrue(activity.tokenDelivered)
        assertEquals(token, prefs.getString("last_sent_token", null))

        // A second launch with the same token must send nothing; 300 ms gives a wrongly started
        // send time to arrive.
        endpoint.devices.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        Thread.sleep(300)
        assertTrue(endpoint.devices.isEmpty())
    }

    @Test
    fun failedSendWaitsForTheNetworkWithOneCallbackAndSendsAgain() {
        val running = endpoint.url
        // The URL of a stopped endpoint refuses connections, so the first send fails.
        System.setProperty("script.url", TokenEndpoint().apply { close() }.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { activity.networkCallbackRegistered }
        // Calling again for the same token must not add a second callback.
        activity.waitForNetwork(token)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        assertEquals(1, connectivity.networkCallbacks.size)

        System.setProperty("script.url", running)
        // The endpoint is reachable again before a network is reported, so this send lands.
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        await { activity.lastSentToken == token }
        assertEquals(token, endpoint.devices[prefs.getString("device_uuid", null)]?.token)
    }

    @Test
    fun newTokenIsKeptAndSentAsGetWithDeviceIdAndTimestamp() {
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("fresh token")
        assertEquals("fresh token", prefs.getString("firebase_token", null))
        val uuid = prefs.getString("device_uuid", null)!!
        await { endpoint.devices[uuid] != null }
        assertEquals("fresh token", endpoint.devices[uuid]!!.token)
        // Four-digit year, then two-digit month, day, hour, minute and second, separated by
        // dashes, a space and colons.
        assertTrue(endpoint.devices[uuid]!!.timestamp!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }
}
