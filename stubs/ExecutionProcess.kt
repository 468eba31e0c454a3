// Stand-in for the host IDE platform: process handlers and their listeners, over java.lang.Process.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

open class ProcessAdapter {
  open fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

  open fun processTerminated(event: ProcessEvent) {}
}

class ProcessEvent(val processHandler: ProcessHandler, val text: String)

object ProcessOutputTypes {
  @JvmField val STDOUT = Key<Any>("stdout")
  @JvmField val STDERR = Key<Any>("stderr")
}

abstract class ProcessHandler {
  private val myListeners = CopyOnWriteArrayList<ProcessAdapter>()
  private val myTerminated = CountDownLatch(1)

  val isProcessTerminated: Boolean
    get() = myTerminated.count == 0L

  fun addProcessListener(listener: ProcessAdapter) {
    myListeners.add(listener)
  }

  fun notifyTextAvailable(text: String, outputType: Key<*>) {
    myListeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
  }

  fun notifyProcessTerminated(exitCode: Int) {
    myListeners.forEach { it.processTerminated(ProcessEvent(this, "with exit code $exitCode")) }
    myTerminated.countDown()
  }

  fun waitFor(millis: Long): Boolean = myTerminated.await(millis, TimeUnit.MILLISECONDS)

  abstract fun destroyProcess()
}

/**
 * Follows [process] once [startNotify] is called: each chunk of its stdout and stderr, then its end.
 */
class OSProcessHandler(private val process: Process) : ProcessHandler() {
  /**
   * Unlike the platform's startNotify, this one fires no startNotified event. It only starts the
   * two reader threads, plus a thread that waits for exit and for the readers before reporting
   * termination.
   */
  fun startNotify() {
    val readers = listOf(read(process.inputStream, ProcessOutputTypes.STDOUT), read(process.errorStream, ProcessOutputTypes.STDERR))
    thread(isDaemon = true) {
      val exitCode = process.waitFor()
      readers.forEach { it.join() }
      notifyProcessTerminated(exitCode)
    }
  }

  private fun read(stream: InputStream, outputType: Key<*>) = thread(isDaemon = true) {
    val reader = stream.reader()
    val buffer = CharArray(8192)
    while (true) {
      val count = reader.read(buffer)
      if (count < 0) break
      notifyTextAvailable(String(buffer, 0, count), outputType)
    }
  }

  override fun destroyProcess() {
    process.destroy()
  }
}

object ScriptRunnerUtil {
  @JvmStatic
  fun terminateProcessHandler(processHandler: ProcessHandler, millisTimeout: Long, commandLine: String?) {
    processHandler.destroyProcess()
    processHandler.waitFor(millisTimeout)
  }
}
