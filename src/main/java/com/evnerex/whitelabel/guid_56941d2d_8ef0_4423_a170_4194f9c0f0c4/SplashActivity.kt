package com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4

import app.task.TaskRunner

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity

import com.google.firebase.messaging.FirebaseMessaging

/**
 * The launcher. Sends the FCM token once with the saved device ID, then hands over to MainActivity.
 */
class SplashActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The device ID may still be null here; the body then carries only the token.
        val uuid = getSharedPreferences("BTBookTaxiPrefs", MODE_PRIVATE).getString("device_uuid", null)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            // The request runs off the main thread, where network access throws.
            Thread(TaskRunner(this, token, uuid, 1)).start()
        }

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
