package app.zalrevel.android.players

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Process-wide single-worker executor on a daemon thread, so LibVLC releases
 * run one at a time off the calling thread.
 */
object LibVlcReleaseExecutor {
    /**
     * The thread is a daemon, so queued releases never keep the process alive, and tasks run in
     * submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "LibVlcRelease").apply { isDaemon = true }
    }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
