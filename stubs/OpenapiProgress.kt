// Stand-in for the host IDE platform: progress indicators, and running a computation under one.
package com.intellij.openapi.progress

import com.intellij.openapi.util.Computable

interface ProgressIndicator {
  val isCanceled: Boolean

  fun cancel()
}

open class EmptyProgressIndicator : ProgressIndicator {
  @Volatile
  override var isCanceled: Boolean = false

  override fun cancel() {
    isCanceled = true
  }
}

class ProcessCanceledException : RuntimeException()

class ProgressManager private constructor() {
  companion object {
    private val myInstance = ProgressManager()

    @JvmStatic
    fun getInstance(): ProgressManager = myInstance
  }

  fun <T> runProcess(process: Computable<T>, progress: ProgressIndicator): T {
    // Checked only before running; the platform also watches the indicator during the run.
    if (progress.isCanceled) throw ProcessCanceledException()
    return process.compute()
  }
}
