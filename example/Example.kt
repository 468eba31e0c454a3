/*
 * Starts node on example/service.js, cuts its stdout into lines on a blocking queue and drives it
 * through JSLanguageServiceExecutorImpl. connect starts the process and registers a listener that
 * buffers stdout and queues each complete line. awaitReadyNotification starts the reader threads
 * and expects the first line to be "ready". main submits every argument as a task whose Callable
 * writes it as one line and takes the next queued line as the answer, then prints the answers in
 * argument order, disposes the executor and waits for node to exit. Since send pairs each request
 * with whatever line comes next, every request must get exactly one line back, in order.
 */
package example

import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.lang.javascript.service.JSLanguageServiceExecutorImpl
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceConnector
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts example/service.js with node and reads its answers a line at a time.
 */
class NodeProtocol : JSLanguageServiceConnector {
  private val myLines = LinkedBlockingQueue<String>()
  /**
   * Text after the last newline seen so far, kept until its line is complete; only the listener
   * touches it.
   */
  private val myPartialLine = StringBuilder()
  lateinit var process: Process

  override var initializeError: String? = null

  override fun connect(): ProcessHandler {
    process = ProcessBuilder("node", "example/service.js").start()
    val handler = OSProcessHandler(process)
    handler.addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        if (outputType !== ProcessOutputTypes.STDOUT) return
        myPartialLine.append(event.text)
        // For a buffer of "ready\nab" one pass queues "ready" and leaves "ab"; a later chunk "c\n"
        // then makes it queue "abc".
        while (true) {
          val end = myPartialLine.indexOf("\n")
          if (end < 0) break
          myLines.add(myPartialLine.substring(0, end))
          myPartialLine.delete(0, end + 1)
        }
      }
    })
    return handler
  }

  override fun awaitReadyNotification(processHandler: ProcessHandler): Boolean {
    (processHandler as OSProcessHandler).startNotify()
    // poll gives null after ten seconds, which fails the comparison; any other first line also
    // fails and is used up.
    if (myLines.poll(10, TimeUnit.SECONDS) == "ready") return true
    initializeError = "node did not say it was ready"
    return false
  }

  fun send(line: String): String {
    process.outputStream.write("$line\n".toByteArray())
    process.outputStream.flush()
    // Blocks with no timeout until node writes a line.
    return myLines.take()
  }
}

fun main(args: Array<String>) {
  val protocol = NodeProtocol()
  val connector = object : JSLanguageServiceQueue.ProcessConnector {
    override fun connectToProcessHandler(processHandler: ProcessHandler) = println("connected to the service's process")

    override fun disconnectFromProcessHandler(terminateProcess: Boolean) = println("disconnected from the service's process")
  }
  val reporter = object : JSLanguageServiceQueue.ServiceInfoReporter {
    override val presentableServiceName = "JavaScript syntax service"

    override fun startingError(message: String) = println("starting error: $message")

    override fun setProcess(text: String?) = println("running: $text")
  }
  val executor = JSLanguageServiceExecutorImpl(Project(), protocol, connector, reporter)
  val answers = args.map { line -> line to executor.submit(line, Callable { protocol.send(line) }) }
  for ((line, answer) in answers) {
    println("'$line': ${answer.get()}")
  }
  println("state: ${executor.getState()}")
  executor.dispose()
  protocol.process.waitFor()
  println("state: ${executor.getState()}")
}
