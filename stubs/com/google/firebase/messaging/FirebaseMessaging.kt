// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and the FCM
// server to hand out a token. Holds only what the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    // Made once per process at random, as a registration would be.
    val token: Task<String> get() = Tasks.forResult(TOKEN)

    companion object {
        private val TOKEN = "stub-" + UUID.randomUUID()
        private val INSTANCE = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = INSTANCE
    }
}
