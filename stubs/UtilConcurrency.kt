// Stand-in for the host IDE platform: the application's pooled executors.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object AppExecutorUtil {
  /**
   * Runs tasks in submission order on at most [maxThreads] daemon threads named [name].
   */
  @JvmStatic
  fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): ExecutorService {
    return ThreadPoolExecutor(maxThreads, maxThreads, 1, TimeUnit.MINUTES, LinkedBlockingQueue()) { runnable ->
      Thread(runnable, name).apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }
  }
}
