// Stand-in for the host IDE platform: the shared pool of daemon threads.
package org.jetbrains.ide

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PooledThreadExecutor {
  @JvmField
  val INSTANCE: ExecutorService = Executors.newCachedThreadPool { runnable -> Thread(runnable, "Pooled thread").apply { isDaemon = true } }
}
