package task

import app.task.TaskRunner

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

import com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4.MainActivity

/**
 * Registered by MainActivity.waitForNetwork after a failed send. It stays registered, and each
 * network that comes up sends the token again until it is the last one delivered.
 */
class NetworkCallback(private val activity: MainActivity, private val token: String) :
    ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        if (activity.lastSentToken == token) return
        Log.d("MainActivityBT", "📶 Network available, sending token again")
        val uuid = activity.getSharedPreferences("BTBookTaxiPrefs", Context.MODE_PRIVATE)
            .getString("device_uuid", null)
        Thread(TaskRunner(activity, token, uuid, 0)).start()
    }
}
