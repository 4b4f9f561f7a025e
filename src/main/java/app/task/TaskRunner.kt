/*
 * Runs one of several background jobs chosen by kind, with owner, payload and extra reinterpreted
 * for each job. Kinds 0 and 1 POST a token and uuid as JSON to a configurable script URL and save
 * the token in shared preferences on a 200 reply; kind 0 also updates the calling activity and
 * asks it to retry on failure. Kind 2 builds an emoji config and starts its metadata load on the
 * supplied executor. Any other kind resolves a transport backend, decorates the event and hands
 * storage to the scheduler's guard, reporting the outcome to the callback.
 */
package app.task

import android.content.Context
import android.util.Log
import androidx.emoji2.text.FontProviderMetadataLoader
import androidx.emoji2.text.ShutdownExecutorCallback
import callback.LoaderCallback
import com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4.MainActivity
import com.evnerex.whitelabel.guid_56941d2d_8ef0_4423_a170_4194f9c0f0c4.SplashActivity
import config.EmojiConfigFactory
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ThreadPoolExecutor
import loader.EmojiLoader
import org.json.JSONObject
import persistence.ScheduleCallback
import persistence.StoreEventTask
import scheduling.EventScheduler
import transport.TransportEvent
import transport.TransportTarget

/**
 * The roles of owner, payload and extra depend on kind: 0 takes a MainActivity, a token string and
 * a nullable uuid; 1 takes the same with a SplashActivity; 2 takes an EmojiLoader, a
 * LoaderCallback and a ThreadPoolExecutor; any other kind takes an EventScheduler, a
 * TransportTarget and a nullable TransportEvent. The casts in run sit outside its try blocks, so a
 * mismatched pairing throws ClassCastException out of run.
 */
class TaskRunner(
    val owner: Any?,
    val payload: Any?,
    val extra: Any?,
    val kind: Int
) : Runnable {

    // Told the outcome of a kind 3 run.
    var callback: ScheduleCallback? = null

    /**
     * Fixes kind to 3 and stores the callback; with the primary constructor, callback stays null
     * and every callback call in run is skipped.
     */
    constructor(owner: EventScheduler?, payload: TransportTarget?, callback: ScheduleCallback?, extra: TransportEvent?) : this(
        owner,
        payload,
        extra,
        kind = 3
    ) {
        this.callback = callback
    }

    override fun run() {
        // Each kind runs a different background job.
        when (kind) {
            0 -> {
                val activity = owner as MainActivity
                val token = payload as String
                val uuid = extra as String?
                try {
                    // The endpoint comes from the script.url system property, falling back to the
                    // built-in URL when the property is unset.
                    val url =
                        URL(System.getProperty("script.url", "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec"))
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    // Both timeouts are 10 seconds, so a stalled network surfaces as an exception
                    // that reaches the retry in catch.
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                    val jsonBody = JSONObject()
                    jsonBody.put("token", token)
                    // With a null uuid, JSONObject.put removes the key, so the body then carries
                    // only the token.
                    jsonBody.put("uuid", uuid)

                    conn.outputStream.use { os ->
                        val input = jsonBody.toString().toByteArray(Charsets.UTF_8)
                        os.write(input, 0, input.size)
                    }

                    val responseCode = conn.responseCode
                    // HttpURLConnection throws when the input stream of a reply of 400 or above is
                    // read, so such replies go to catch rather than to the else branch.
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    Log.d("MainActivityBT", "✅ Script Response Code: $responseCode")
                    Log.d("MainActivityBT", "✅ Script Response Body: $responseText")

                    // Only exactly 200 counts as delivered; a 201 or 204, for example, falls to
                    // the else branch and triggers a retry.
                    if (responseCode == 200) {
                        activity.lastSentToken = token
                        activity.tokenDelivered = true
                        val prefs = activity.getSharedPreferences("BTBookTaxiPrefs", Context.MODE_PRIVATE)
                        prefs.edit().putString("last_sent_token", token).apply()
                    } else {
                        Log.e("MainActivityBT", "❌ Server error $responseCode, retrying...")
                        // Both failure paths hand the same token back to the activity through
                        // waitForNetwork.
                        activity.waitForNetwork(token)
                    }
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.e("MainActivityBT", "❌ Exception sending token, retrying...", e)
                    activity.waitForNetwork(token)
                }
            }

            1 -> {
                val activity = owner as SplashActivity
                val token = payload as String
                val uuid = extra as String?
                try {
                    val url =
                        URL(System.getProperty("script.url", "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec"))
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

                    val jsonBody = JSONObject()
                    jsonBody.put("token", token)
                    jsonBody.put("uuid", uuid)

                    conn.outputStream.use { os ->
                        val input = jsonBody.toString().toByteArray(Charsets.UTF_8)
                        os.write(input, 0, input.size)
                    }

                    val responseCode = conn.responseCode
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    Log.d("SplashActivity", "✅ Token sent. Code: $responseCode Body: $responseText")

                    // Unlike kind 0, a failure here is only logged: there is no retry and no
                    // activity fields change.
                    if (responseCode == 200) {
                        val prefs = activity.getSharedPreferences("BTBookTaxiPrefs", Context.MODE_PRIVATE)
                        prefs.edit().putString("last_sent_token", token).apply()
                    }
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.e("SplashActivity", "❌ Error sending token", e)
                }
            }

            2 -> {
                val loader = owner as EmojiLoader
                val callback = payload as LoaderCallback
                val executor = extra as ThreadPoolExecutor
                try {
                    val config = EmojiConfigFactory.create(loader.context)
                    // A null config is turned into an exception so that it takes the same failure
                    // path as a thrown error.
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    // Let the metadata loader run on the given executor.
                    val metadataLoader = config.metadataLoader as FontProviderMetadataLoader
                    // The executor is set under the loader's lock before load is called, so it is
                    // already in place when the load begins.
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = executor
                    }
                    config.metadataLoader.load(ShutdownExecutorCallback(callback, executor))
                } catch (e: Throwable) {
                    // The catch is entered only if load was never reached or did not return
                    // normally, and in that case the executor is shut down here.
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }

            else -> {
                val target = payload as TransportTarget
                val backendName = target.backendName
                val event = extra as TransportEvent?
                val scheduler = owner as EventScheduler
                val logger = EventScheduler.logger
                try {
                    val backend = scheduler.backendRegistry.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        // An unknown backend name is reported to the callback as
                        // IllegalArgumentException instead of being thrown.
                        callback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        val decorated = backend.decorate(event)
                        // The backend decorates the event first, and storage runs through the
                        // scheduler's guard; the callback receives null as success only after
                        // runGuarded returns.
                        scheduler.guard.runGuarded(StoreEventTask(scheduler, target, decorated))
                        callback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Any failure is logged and passed to the callback; the event is not stored.
                    logger.warning("Error scheduling event ${e.message}")
                    callback?.onSchedule(e)
                }
            }
        }
    }
}
