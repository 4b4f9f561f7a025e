// Stand-in for Firebase Cloud Messaging's message: the notification payload and the data.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
