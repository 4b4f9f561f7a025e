/*
 * Robolectric tests of the messaging service's notifications and of MainActivity's review prompt.
 * Messages go straight to onMessageReceived on a service built by Robolectric; post cancels all
 * notifications first, so single() sees only the one from that message. The expected order: the
 * notification payload's title and body come first, then the data's, then fixed defaults, and
 * tapping opens MainActivity with the message's deepLink.
 */
package com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushAndReviewTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun post(message: RemoteMessage): Notification {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(message)
        return shadowOf(manager).allNotifications.single()
    }

    @Test
    fun notificationPayloadIsShownAndOpensMainActivityWithDeepLink() {
        val link = "https://www.evnerex.com/ride/9"
        // The data also has a title, but the notification payload's title is the one expected.
        val n = post(RemoteMessage(mapOf("deepLink" to link, "title" to "data title"), RemoteMessage.Notification("Driver", "Arriving")))
        assertEquals("default_channel", n.channelId)
        assertEquals("Driver", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Arriving", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, n.smallIcon.resId)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(link, open.getStringExtra("deepLink"))
        // Exactly CLEAR_TOP and SINGLE_TOP, with no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, open.flags)
    }

    @Test
    fun eachShownNotificationOpensItsOwnDeepLink() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val links = listOf("https://www.evnerex.com/ride/1", "https://www.evnerex.com/ride/2")
        for (link in links) {
            service.onMessageReceived(RemoteMessage(mapOf("deepLink" to link)))
            // Keeps the two messages from arriving in the same millisecond.
            Thread.sleep(2)
        }
        // Compared as sets: both notifications must still be shown, each with its own link, in any
        // order.
        assertEquals(links.toSet(), shadowOf(manager).allNotifications.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("deepLink") }.toSet())
    }

    @Test
    fun dataPayloadThenDefaultsGiveTitleAndBody() {
        val fromData = post(RemoteMessage(mapOf("title" to "Receipt", "body" to "Paid")))
        assertEquals("Receipt", fromData.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Paid", fromData.extras.getString(Notification.EXTRA_TEXT))
        val defaults = post(RemoteMessage(emptyMap()))
        assertEquals("CityRides", defaults.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New notification received", defaults.extras.getString(Notification.EXTRA_TEXT))
        // A message without deepLink gives an intent with no such extra.
        assertFalse(shadowOf(defaults.contentIntent).savedIntent.hasExtra("deepLink"))
    }

    @Test
    fun reviewIsAskedOnceFromFifthLaunchAndThreeDaysAfterInstall() {
        val prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        fun launch() {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // Lets the store's answers (no Play Store here) reach their listeners.
            ShadowLooper.idleMainLooper()
        }

        launch()
        // The first launch records the install time.
        val installDate = prefs.getLong("installDate", 0L)
        assertTrue(installDate > 0)
        // Installed exactly three days ago, but this launch makes the count 4, so there is no
        // prompt yet.
        prefs.edit().putLong("installDate", System.currentTimeMillis() - 3 * day).putInt("launchCount", 3).commit()
        launch()
        assertEquals(4, prefs.getInt("launchCount", 0))
        assertFalse(prefs.getBoolean("hasPromptedForReview", false))

        // The count reaches 5, but the install is 60000 ms, one minute, short of three days, so
        // there is still no prompt.
        prefs.edit().putLong("installDate", System.currentTimeMillis() - 3 * day + 60000).commit()
        launch()
        assertFalse(prefs.getBoolean("hasPromptedForReview", false))

        // Back to three days: the sixth launch passes both checks and the prompt flag is set.
        prefs.edit().putLong("installDate", System.currentTimeMillis() - 3 * day).commit()
        launch()
        assertEquals(6, prefs.getInt("launchCount", 0))
        assertTrue(prefs.getBoolean("hasPromptedForReview", false))
    }
}
