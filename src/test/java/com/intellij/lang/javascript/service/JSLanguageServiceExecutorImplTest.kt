/*
 * Tests JSLanguageServiceExecutorImpl against real sh processes. ShProtocol starts a shell script
 * and judges readiness by its first stdout line. Reporter serves as both reporter and process
 * connector and records each callback as a string in call order. Executor exposes the protected
 * coroutine scope, pool and startAction. Every executor comes from start, which remembers it so
 * the @After hook disposes it. Tests poll with waitUntil because state changes arrive on other
 * threads.
 */
package com.intellij.lang.javascript.service

import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor.State
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceConnector
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import kotlinx.coroutines.isActive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord

class JSLanguageServiceExecutorImplTest {
  /** Starts `sh -c script`; it is ready when the first line on its stdout is "ready". */
  open class ShProtocol(private val script: String = "echo ready; exec cat") : JSLanguageServiceConnector, Disposable {
    /**
     * A StringBuffer, since the reader thread appends while the test thread reads; it keeps all
     * stdout ever seen, the ready line included.
     */
    val output = StringBuffer()
    lateinit var process: Process
    /**
     * Lets disposeTearsDownOnce check that the executor disposes its protocol exactly once.
     */
    var disposeCount = 0
    override val initializeError: String? = null

    override fun connect(): ProcessHandler? {
      // The default script prints "ready", then exec cat keeps the process alive, echoing stdin
      // back.
      process = ProcessBuilder("sh", "-c", script).start()
      return OSProcessHandler(process).apply {
        addProcessListener(object : ProcessAdapter() {
          override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            if (outputType === ProcessOutputTypes.STDOUT) output.append(event.text)
          }
        })
      }
    }

    override fun awaitReadyNotification(processHandler: ProcessHandler): Boolean {
      (processHandler as OSProcessHandler).startNotify()
      // Waits up to ten seconds for a first newline, then is ready only if the output starts with
      // "ready\n"; "busy\n" gives false, which the timeout case relies on.
      return waitUntil { '\n' in output } && output.startsWith("ready\n")
    }

    override fun dispose() {
      disposeCount++
    }
  }

  class Reporter : JSLanguageServiceQueue.ServiceInfoReporter, JSLanguageServiceQueue.ProcessConnector {
    /**
     * setProcess(null) is stored as a null entry, which is why the list allows nulls.
     */
    val events = CopyOnWriteArrayList<String?>()
    override val presentableServiceName = "test service"

    override fun startingError(message: String) {
      events.add("error: $message")
    }

    override fun setProcess(text: String?) {
      events.add(text)
    }

    override fun connectToProcessHandler(processHandler: ProcessHandler) {
      events.add("connect")
    }

    override fun disconnectFromProcessHandler(terminateProcess: Boolean) {
      events.add("disconnect")
    }
  }

  class Executor(protocol: JSLanguageServiceConnector, val reporter: Reporter = Reporter()) :
    JSLanguageServiceExecutorImpl(Project(), protocol, reporter, reporter) {
    val scope get() = commandCoroutineScope
    val pool get() = myExecutorService

    fun show(command: JSLanguageServiceCommand) = startAction(command)
  }

  companion object {
    /**
     * Polls every 10 ms for up to ten seconds and returns false instead of throwing, so callers
     * wrap it in assertTrue.
     */
    fun waitUntil(condition: () -> Boolean): Boolean {
      val end = System.currentTimeMillis() + 10000
      while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(10)
      }
      return true
    }
  }

  private val myExecutors = ArrayList<Executor>()

  private fun start(protocol: JSLanguageServiceConnector = ShProtocol()): Executor {
    ApplicationManager.getApplication().isUnitTestMode = true
    return Executor(protocol).also { myExecutors.add(it) }
  }

  @After
  fun disposeExecutors() {
    // Also reaches executors a test already disposed; disposeTearsDownOnce shows that a second
    // dispose changes nothing.
    myExecutors.forEach { it.dispose() }
  }

  @Test
  fun startReachesStartedOverARealProcess() {
    val executor = start()
    assertTrue(waitUntil { executor.getState() == State.STARTED })
    assertTrue(executor.isValid())
    // Starting reports only the connection: no setProcess call and no error.
    assertEquals(listOf("connect"), executor.reporter.events)
  }

  @Test
  fun startErrorsEndInErrorOrTimeoutWithTheirMessage() {
    val timeout = JavaScriptBundle.message("javascript.language.service.start.timeout")
    // Each case pairs the expected startErrorMessage with a failing start: no handler but an
    // initializeError, connect throwing, a first line other than "ready", and
    // awaitReadyNotification throwing. The last two throw without a message, so no message is
    // expected.
    val cases = listOf(
      "node was not found" to object : ShProtocol() {
        override fun connect(): ProcessHandler? = null
        override val initializeError = "node was not found"
      },
      "cannot run sh" to object : ShProtocol() {
        override fun connect(): ProcessHandler? = throw IOException("cannot run sh")
      },
      timeout to ShProtocol("echo busy; exec cat"),
      "service crashed" to object : ShProtocol() {
        override fun awaitReadyNotification(processHandler: ProcessHandler): Boolean {
          super.awaitReadyNotification(processHandler)
          throw IllegalStateException("service crashed")
        }
      },
      null to object : ShProtocol() {
        override fun connect(): ProcessHandler? = throw IOException()
      },
      null to object : ShProtocol() {
        override fun awaitReadyNotification(processHandler: ProcessHandler): Boolean {
          super.awaitReadyNotification(processHandler)
          throw IllegalStateException()
        }
      },
    )
    val logged = CopyOnWriteArrayList<LogRecord>()
    val log = java.util.logging.Logger.getLogger(JSLanguageServiceQueue::class.java.name)
    // Captures the records of the java.util.logging logger named after JSLanguageServiceQueue, the
    // name JSLanguageServiceQueue.Holder.LOGGER uses.
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { logged.add(record) }
      override fun flush() {}
      override fun close() {}
    }
    log.addHandler(handler)
    for ((message, protocol) in cases) {
      val executor = start(protocol)
      // The task is submitted without waiting for the start to fail, yet it must fail with the
      // ERROR_OR_TIMEOUT state, so tasks submitted during start are expected to run only after the
      // start attempt ends.
      val failure = assertThrows(ExecutionException::class.java) { executor.submit("late", Callable {}).get() }
      assertEquals("Service is not started. State = ERROR_OR_TIMEOUT", (failure.cause as IllegalStateException).message)
      assertFalse(executor.isValid())
      assertEquals(message, executor.startErrorMessage)
      // startingError must be called once with the message, and not at all when the message is
      // null.
      assertEquals(listOfNotNull(message?.let { "error: $it" }), executor.reporter.events.filter { it!!.startsWith("error") })
    }
    log.removeHandler(handler)
    // Four cases throw (two IOExceptions, two IllegalStateExceptions), and each is logged at INFO
    // with its throwable. The null handler and the timeout log none, and no start failure may be
    // logged as SEVERE.
    assertEquals(4, logged.count { it.level == Level.INFO && it.thrown != null })
    assertEquals(listOf<LogRecord>(), logged.filter { it.level == Level.SEVERE })
  }

  @Test
  fun commandsRunOneAtATimeInOrderShowingTheirNames() {
    val executor = start()
    val reporter = executor.reporter
    val names = listOf("first", "", "second")
    // Each Callable returns the last event at the moment it runs, which is what setProcess showed
    // for that command.
    val futures = names.map { name -> executor.submit(name, Callable { reporter.events.last() }) }
    assertEquals(listOf("first", null, "second"), futures.map { it.get() })
    // Six events, not seven: the empty-named command adds a single null, where a named one adds
    // its name and then a null.
    assertEquals(listOf("connect", "first", null, null, "second", null), reporter.events)

    // The Callable's exception reaches the caller as the cause of the ExecutionException, and the
    // queue still serves the show call afterwards.
    val failure = assertThrows(ExecutionException::class.java) { executor.submit("failing", Callable { throw IOException("lost") }).get() }
    assertEquals("lost", failure.cause!!.message)

    executor.show(object : JSLanguageServiceCommand {
      override fun getPresentableText(project: Project) = "completions"
    })
    // startAction passes the command's presentable text to setProcess.
    assertEquals("completions", reporter.events.last())

    executor.dispose()
    // After dispose, submit throws RejectedExecutionException at once instead of returning a
    // failing future.
    assertThrows(RejectedExecutionException::class.java) { executor.submit("late", Callable {}) }
  }

  @Test
  fun processEndIsAnErrorAndItsOutputIsCounted() {
    val collector = ApplicationManager.getApplication().getService(JSLanguageServiceStatisticsCollector::class.java)
    // The collector is one application-wide service shared by all tests, so earlier sizes are
    // cleared first.
    collector.responseSizes.clear()
    val protocol = ShProtocol("echo ready; echo hello; exec cat")
    val executor = start(protocol)
    // Waiting for "hello" makes sure output after the ready line has been read before the process
    // is killed.
    assertTrue(waitUntil { executor.getState() == State.STARTED && "hello" in protocol.output })
    protocol.process.destroy()
    // A process that dies on its own ends in ERROR_OR_TIMEOUT, not DISPOSED.
    assertTrue(waitUntil { executor.getState() == State.ERROR_OR_TIMEOUT })
    assertFalse(executor.isValid())
    // The recorded sizes must add up to the total stdout length, ready line included.
    assertEquals(protocol.output.length, collector.responseSizes.sum())
  }

  @Test
  fun disposeTearsDownOnce() {
    val protocol = ShProtocol()
    val executor = start(protocol)
    assertTrue(waitUntil { executor.getState() == State.STARTED })
    executor.dispose()
    // The second dispose must add no second disconnect and no second protocol dispose, as the last
    // two asserts check.
    executor.dispose()
    assertEquals(State.DISPOSED, executor.getState())
    // Dispose must cancel the coroutine scope, terminate the pool and end the process.
    assertFalse(executor.scope.isActive)
    assertTrue(executor.pool.isTerminated)
    assertFalse(protocol.process.isAlive)
    assertEquals(listOf("connect", "disconnect"), executor.reporter.events)
    assertEquals(1, protocol.disposeCount)
  }

  @Test
  fun lifecycleSpansHangUnderTheSpanCurrentAtConstruction() {
    val exporter = InMemorySpanExporter.create()
    // Clears any registered global so that buildAndRegisterGlobal can install an SDK that exports
    // finished spans to memory. The second reset restores the no-op default for other tests.
    GlobalOpenTelemetry.resetForTest()
    OpenTelemetrySdk.builder()
      .setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build())
      .buildAndRegisterGlobal()
    val parent = GlobalOpenTelemetry.getTracer("test").spanBuilder("open a file").startSpan()
    // The executor is built while parent is current. dispose runs after that scope has closed, yet
    // its span must still have parent as its parent, so the parent is taken at construction.
    val executor = parent.makeCurrent().use { start() }
    assertTrue(waitUntil { executor.getState() == State.STARTED })
    executor.dispose()
    GlobalOpenTelemetry.resetForTest()
    val parents = exporter.finishedSpanItems.associate { it.name to it.parentSpanId }
    assertEquals(parent.spanContext.spanId, parents["startService"])
    assertEquals(parent.spanContext.spanId, parents["dispose"])
  }
}
