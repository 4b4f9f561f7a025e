/*
 * Checks EmojiLoader's failure path under Robolectric: with no emoji-font provider, the callback
 * gets the failure and the executor is shut down after reporting it.
 */
package loader

import androidx.emoji2.text.MetadataRepo
import callback.LoaderCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EmojiLoaderTest {

    @Test
    fun withNoFontProviderTheCallbackGetsTheFailureAndTheExecutorStops() {
        val done = CountDownLatch(1)
        var failure: Throwable? = null
        var worker: Thread? = null
        EmojiLoader(RuntimeEnvironment.getApplication()).load(object : LoaderCallback {
            override fun onLoaded(metadataRepo: MetadataRepo) = done.countDown()
            override fun onFailed(throwable: Throwable?) {
                failure = throwable
                // Kept so the test can check afterwards that the worker thread ended.
                worker = Thread.currentThread()
                done.countDown()
            }
        })
        // Bounded wait, so a missing callback fails the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals("EmojiCompat font provider not available on this device.", failure?.message)
        // A running executor would keep its idle thread for 15 s; a shut-down one ends it now.
        worker!!.join(5000)
        assertFalse(worker!!.isAlive)
    }
}
