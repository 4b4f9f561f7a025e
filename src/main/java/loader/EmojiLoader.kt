package loader

import app.task.TaskRunner
import android.content.Context
import callback.LoaderCallback
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Starts the emoji metadata load in the background; the callback hears how it ended.
 */
class EmojiLoader(val context: Context) {

    fun load(callback: LoaderCallback) {
        // One thread, dropped when idle; the load shuts the executor down when it ends.
        val executor = ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, LinkedBlockingDeque())
        executor.execute(TaskRunner(this, callback, executor, 2))
    }
}
