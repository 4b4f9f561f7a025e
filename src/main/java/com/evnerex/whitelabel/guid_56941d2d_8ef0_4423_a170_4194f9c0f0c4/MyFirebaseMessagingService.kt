/*
 * Turns each incoming FCM message into a system notification that reopens MainActivity and passes
 * on any deepLink data field. When FCM issues a new token, the service stores it with a device
 * UUID in the "BTBookTaxiPrefs" file that MainActivity also reads. It then sends the token, UUID
 * and a local timestamp to a script endpoint on a background thread.
 */
package com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4

import worker.UrlRequestTask

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.edit

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("🔥 FCM", "📩 Message Received")

        // Title and body each come from the notification payload first, then from the data map,
        // then from fixed text.
        val title = remoteMessage.notification?.title
            ?: remoteMessage.data["title"]
            ?: "CityRides"

        val body = remoteMessage.notification?.body
            ?: remoteMessage.data["body"]
            ?: "New notification received"

        val deepLink = remoteMessage.data["deepLink"]

        val intent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top gets onNewIntent
            // instead of a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!deepLink.isNullOrEmpty()) {
                putExtra("deepLink", deepLink)
            }
        }

        // toInt keeps the low 32 bits of the millisecond clock, so the id may be negative;
        // notifications a millisecond apart still get different ids.
        val notificationId = System.currentTimeMillis().toInt()

        // A mutability flag is mandatory from API 31. IMMUTABLE keeps the intent's extras fixed.
        // The notification id as request code gives each notification its own PendingIntent and
        // deep link.
        val pendingIntent = PendingIntent.getActivity(
            this, notificationId, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val channelId = "default_channel"
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From API 26 a notification needs an existing channel; creating one with the same id
        // again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Default Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        Log.d("🔥 FCM", "🎟️ New token received")

        // Save locally
        val prefs = applicationContext.getSharedPreferences("BTBookTaxiPrefs", MODE_PRIVATE)
        prefs.edit { putString("firebase_token", token) }

        // The device_uuid key is shared with MainActivity.syncDeviceToken.
        var uuid = prefs.getString("device_uuid", null)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            prefs.edit { putString("device_uuid", uuid) }
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentDateAndTime = sdf.format(Date())

        // The property falls back to the built-in URL when it is unset. Each value is URL-encoded
        // as UTF-8, so the timestamp's space becomes "+" and each colon becomes "%3A".
        val scriptUrl =
            System.getProperty("script.url", "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec") +
                    "?deviceUUID=" + URLEncoder.encode(uuid, "UTF-8") +
                    "&token=" + URLEncoder.encode(token, "UTF-8") +
                    "&timestamp=" + URLEncoder.encode(currentDateAndTime, "UTF-8")

        Log.d("🔥 FCM", "🚀 Sending token")

        // The request runs on a new thread, so onNewToken returns without waiting for the network.
        Thread(UrlRequestTask(scriptUrl)).start()
    }
}
