package com.intellij.lang.javascript.service.protocol

import com.intellij.execution.process.ProcessHandler
import org.jetbrains.annotations.Nls

/**
 * Starts a language service's process and tells when the service is ready.
 */
interface JSLanguageServiceConnector {
  /**
   * Starts the service's process; null when it could not be started.
   */
  fun connect(): ProcessHandler?

  /**
   * Waits until the service says it is ready; false on timeout.
   */
  fun awaitReadyNotification(processHandler: ProcessHandler): Boolean

  /**
   * What went wrong while starting, if the protocol knows.
   */
  val initializeError: @Nls String?
}
