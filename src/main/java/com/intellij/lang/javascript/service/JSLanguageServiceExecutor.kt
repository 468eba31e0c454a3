/*
 * Declares a disposable executor for a language service that reports its lifecycle State, whether
 * it is still usable and why starting failed.
 */
package com.intellij.lang.javascript.service

import com.intellij.openapi.Disposable
import org.jetbrains.annotations.Nls

interface JSLanguageServiceExecutor : Disposable {
  enum class State { STARTING, STARTED, ERROR_OR_TIMEOUT, DISPOSED }

  fun getState(): State

  /**
   * True while the service is starting or started.
   */
  fun isValid(): Boolean

  /**
   * Why the service failed to start, or null.
   */
  val startErrorMessage: @Nls String?
}
