/*
 * Groups what a language service's queue reports to: a shared logger, a ProcessConnector that is
 * told when the service's process is attached or detached, and a ServiceInfoReporter for the
 * service's name, its starting error and the command it is running.
 */
package com.intellij.lang.javascript.service

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

interface JSLanguageServiceQueue {
  object Holder {
    @JvmField
    val LOGGER: Logger = Logger.getInstance(JSLanguageServiceQueue::class.java)
  }

  /**
   * Attaches the service's process to whatever follows it, such as a console.
   */
  interface ProcessConnector {
    fun connectToProcessHandler(processHandler: ProcessHandler)

    fun disconnectFromProcessHandler(terminateProcess: Boolean)
  }

  /**
   * Shows the service's name, its starting error and the command it is running.
   */
  interface ServiceInfoReporter {
    val presentableServiceName: @NonNls String

    fun startingError(message: @Nls String)

    /**
     * [text] is the running command's name; null clears it.
     */
    fun setProcess(text: @Nls String?)
  }
}
