/*
 * An application-level service that appends every reported response size to a thread-safe queue,
 * which keeps them until someone clears it.
 */
package com.intellij.lang.javascript.service

import com.intellij.openapi.components.Service
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Records the size of each response chunk that a language service writes.
 */
@Service(Service.Level.APP)
class JSLanguageServiceStatisticsCollector {
  val responseSizes: ConcurrentLinkedQueue<Int> = ConcurrentLinkedQueue()

  fun responseReceived(size: Int) {
    responseSizes.add(size)
  }
}
