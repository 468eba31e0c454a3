/*
 * Runs one external JavaScript language service process and serializes all work for it on a
 * one-thread pool. Construction queues startup on that pool. Startup gets a process handler from
 * the protocol, connects it, then waits for the ready notification and moves the state from
 * STARTING to STARTED or ERROR_OR_TIMEOUT. submit queues commands behind startup on the same
 * thread, and they run only in STARTED. Disposal waits on myInitialized, sets DISPOSED, cancels
 * the command scope and pool, disposes the protocol when it is Disposable, and terminates and
 * disconnects the process.
 */
package com.intellij.lang.javascript.service

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.process.ScriptRunnerUtil
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.service.JSLanguageServiceQueue.Holder.LOGGER
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceConnector
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.ObjectUtils
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.UIUtil

import io.opentelemetry.api.trace.Span

import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.ide.PooledThreadExecutor

/**
 * Startup is queued from the constructor and runs on another thread, so subclass overrides of
 * setState and protocol can be called before the subclass constructor has finished.
 */
@Suppress("LeakingThis")
open class JSLanguageServiceExecutorImpl(
  private val myProject: Project,
  protocol: JSLanguageServiceConnector,
  private val myProcessConnector: JSLanguageServiceQueue.ProcessConnector?,
  protected val myReporter: JSLanguageServiceQueue.ServiceInfoReporter,
) : JSLanguageServiceExecutor {
  companion object {
    /**
     * Falls back from the localized message to the plain one; when both are null, reportUserError
     * records and reports nothing.
     */
    private fun getPresentableExceptionMessage(e: Throwable): @NlsSafe String? {
      return e.localizedMessage ?: e.message
    }
  }

  /**
   * Marks ProcessHandler is ready.
   */
  private val myInitialized = CompletableFuture<Void?>()

  /**
   * Project-level service whose constructor scope is supplied by the platform; each executor
   * derives its own child scope from it.
   */
  @Service(Service.Level.PROJECT)
  private class JSLanguageServiceExecutorCoroutineScope(val coroutineScope: CoroutineScope)

  @Suppress("PropertyName")
  protected val myExecutorService: ExecutorService
  /**
   * Lets dispose run doDispose at most once, even when called concurrently.
   */
  private val myDisposed = AtomicBoolean(false)

  @Volatile
  private var myStartErrorMessage: @Nls String? = null

  @Volatile
  private var state: JSLanguageServiceExecutor.State = JSLanguageServiceExecutor.State.STARTING

  /**
   * Set on the pool thread during startup, then read and cleared by the dispose task, which is
   * ordered after startup through myInitialized.
   */
  private var myProcessHandler: ProcessHandler? = null

  open val protocol: JSLanguageServiceConnector = protocol

  @Suppress("PropertyName")
  protected val myLifecycleSpan: Span?

  @Suppress("PropertyName")
  protected val commandCoroutineScope: CoroutineScope

  init {
    // At most 10 coroutines run at once; cancelled in shutdownPool, and also cancelled with the
    // project-level parent scope.
    commandCoroutineScope = myProject.service<JSLanguageServiceExecutorCoroutineScope>().coroutineScope.childScope(
      "JS external service " + myReporter.presentableServiceName,
      Dispatchers.Default.limitedParallelism(10)
    )
    myExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("JS external service " + myReporter.presentableServiceName, 1)
    // Captured here, on the constructing thread, because the pool thread does not carry this
    // thread's current span.
    myLifecycleSpan = Span.current()
    // Queued first, so any command submitted later waits behind startup on the single thread.
    myExecutorService.execute { startServiceWithProgress() }
  }

  override fun getState(): JSLanguageServiceExecutor.State {
    return state
  }

  protected open fun setState(state: JSLanguageServiceExecutor.State) {
    this.state = state
  }

  private fun startServiceWithProgress() {
    val indicator = createIndicator()
    try {
      // Running under the indicator turns cancellation into ProcessCanceledException, which is
      // caught below.
      ProgressManager.getInstance().runProcess(Computable {
        withTraceSpan(javaClass, "startService", myLifecycleSpan) {
          startService()
        }
        null
      }, indicator)
    }
    catch (ignored: ProcessCanceledException) {
      infoLog("starting has been cancelled")
    }
    catch (e: Throwable) {
      LOGGER.error(e)
      throw e
    }
    finally {
      // Only the backgroundable indicator holds UI resources; the empty indicator needs no
      // cleanup.
      if (indicator is BackgroundableProcessIndicator) {
        disposeIndicator(indicator)
      }
    }
  }

  private fun startService() {
    try {
      // The finally block below still completes myInitialized on this early return, so a pending
      // dispose can go on.
      if (getState() === JSLanguageServiceExecutor.State.DISPOSED) {
        debugLog("StartService: already disposed")
        return
      }
      debugLog("Creating OS Handler")
      withTraceSpan(javaClass, "createProcessHandler", null) {
        createProcessHandler()
      }
      // A null handler means createProcessHandler has already set the error state and reported it.
      if (myProcessHandler == null) {
        return
      }
      debugLog("OS Handler created successfully")
      withTraceSpan(javaClass, "connectProcessHandler", null) {
        connectProcessHandler(myProcessHandler!!)
      }
    }
    finally {
      myInitialized.complete(null)
    }

    var readyNotificationReceived = false
    var exception: Exception? = null
    try {
      readyNotificationReceived = withTraceSpan(javaClass, "awaitReadyNotification", null) {
        // true means the service signalled readiness; false is treated below as a timeout.
        protocol.awaitReadyNotification(myProcessHandler!!)
      }
    }
    catch (ignored: InterruptedException) {
      // shutdownNow interrupts this thread during disposal; the interrupt flag is restored and the
      // state is left as it is.
      Thread.currentThread().interrupt()
      return
    }
    catch (e: Exception) {
      exception = e
    }
    // Disposal may have happened during the wait; returning here keeps DISPOSED from being
    // overwritten by STARTED or ERROR_OR_TIMEOUT.
    if (getState() === JSLanguageServiceExecutor.State.DISPOSED) {
      debugLog("StartService after awaitReadyNotification. Already disposed.")
      return
    }
    if (exception != null) {
      setState(JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
      reportUserError(getPresentableExceptionMessage(exception))
      infoLog("Exception while waiting for ready notification", exception)
    }
    else if (readyNotificationReceived) {
      setState(JSLanguageServiceExecutor.State.STARTED)
    }
    else {
      setState(JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
      // The protocol's own initializeError wins; the generic timeout text is used only when it is
      // null.
      reportUserError(ObjectUtils.coalesce(protocol.initializeError, JavaScriptBundle.message("javascript.language.service.start.timeout")))
      infoLog("Timed out waiting for ready notification")
    }
  }

  private fun createIndicator(): ProgressIndicator {
    if (myProcessConnector == null) {
      return EmptyProgressIndicator()
    }
    val title = JavaScriptBundle.message("javascript.starting.service", myReporter.presentableServiceName)
    return BackgroundableProcessIndicator(myProject, title, null, "", false)
  }

  private fun connectProcessHandler(processHandler: ProcessHandler) {
    myProcessConnector?.connectToProcessHandler(processHandler)
  }

  private fun createProcessHandler() {
    try {
      // connect may return null or throw; both paths end in ERROR_OR_TIMEOUT with a reported
      // message.
      myProcessHandler = protocol.connect()
      if (myProcessHandler == null) {
        setState(JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
        reportUserError(ObjectUtils.coalesce(protocol.initializeError, JavaScriptBundle.message("javascript.language.service.start.timeout")))
        infoLog("Error creating process handler")
        return
      }
      myProcessHandler!!.addProcessListener(
        object : ProcessAdapter() {
          override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            // stderr is logged at debug and stdout only at trace, with line breaks escaped so each
            // chunk stays on one log line.
            if (outputType === ProcessOutputTypes.STDERR) {
              if (LOGGER.isDebugEnabled) {
                LOGGER.debug(
                  "Stderr output: " + StringUtil.escapeLineBreak(event.text)
                )
              }
            }
            else if (outputType === ProcessOutputTypes.STDOUT) {
              if (LOGGER.isTraceEnabled) {
                LOGGER.trace("Stdout output: " + StringUtil.escapeLineBreak(event.text))
              }

              // In unit test mode, each stdout chunk's length in characters is counted as a
              // received response.
              if (ApplicationManager.getApplication().isUnitTestMode) {
                val collector = ApplicationManager.getApplication().getService(JSLanguageServiceStatisticsCollector::class.java)
                collector.responseReceived(event.text.length)
              }
            }
          }

          override fun processTerminated(event: ProcessEvent) {
            // Delegates so that a process exit during STARTING or STARTED becomes an error, while
            // other states are kept.
            this@JSLanguageServiceExecutorImpl.processTerminated()
            if (LOGGER.isTraceEnabled) {
              LOGGER.trace("Process [" + event.processHandler + "] was killed " + event.text)
            }
          }
        }
      )
    }
    catch (e: Exception) {
      // Catches failures from connect and from listener registration alike.
      setState(JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
      reportUserError(getPresentableExceptionMessage(e))
      LOGGER.info("Error while creating OS Handler: " + e.message, e)
    }
  }

  protected fun processTerminated() {
    // For example, an exit after dispose leaves DISPOSED in place, and an exit after a startup
    // error leaves ERROR_OR_TIMEOUT.
    if (getState() === JSLanguageServiceExecutor.State.STARTED ||
        getState() === JSLanguageServiceExecutor.State.STARTING
    ) {
      setState(JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT)
    }
  }

  /**
   * A null message is ignored; otherwise it is both kept for startErrorMessage and passed to the
   * reporter.
   */
  private fun reportUserError(message: @Nls String?) {
    if (message != null) {
      myStartErrorMessage = message
      myReporter.startingError(message)
    }
  }

  override fun dispose() {
    // Only the first caller flips the flag and runs doDispose; later calls just log.
    if (myDisposed.compareAndSet(false, true)) {
      doDispose()
    }
    else {
      debugLog("Dispose. already disposed")
    }
  }

  protected open fun doDispose() {
    if (LOGGER.isDebugEnabled) {
      // The new Throwable records the stack of whoever triggered disposal.
      LOGGER.debug(String.format("Disposing service %s with hashCode %s", myReporter.presentableServiceName, hashCode()), Throwable())
    }
    val disposeSpan = JSLanguageServiceTracerUtil.traceSpanBuilder(javaClass, "dispose", myLifecycleSpan).startSpan()
    // Runs on the shared pooled executor, not the service's own thread, because shutdownPool waits
    // for that thread's pool to terminate.
    val future = myInitialized.thenRunAsync(
      {
        disposeSpan.makeCurrent().use {
          // DISPOSED is set first, so startup's post-wait check and submit's state check both see
          // it.
          setState(JSLanguageServiceExecutor.State.DISPOSED)
          try {
            withTraceSpan(javaClass, "shutdownPool", null) {
              shutdownPool(myExecutorService)
            }
          }
          finally {
            // In finally, so the process is still terminated and disconnected if pool shutdown
            // throws.
            if (myProcessHandler != null) {
              if (!myProcessHandler!!.isProcessTerminated) {
                withTraceSpan(javaClass, "terminateProcessHandler", null) {
                  // Waits up to 10000 ms for the process to terminate.
                  ScriptRunnerUtil.terminateProcessHandler(myProcessHandler!!, 10000, null)
                }
              }
              myProcessHandler = null
              if (myProcessConnector != null) {
                withTraceSpan(javaClass, "disconnectFromProcessHandler", null) {
                  myProcessConnector.disconnectFromProcessHandler(false)
                }
              }
            }
          }
        }
      },
      PooledThreadExecutor.INSTANCE
    )

    // Ends the dispose span whether teardown succeeded or failed.
    val disposeFuture = future.whenComplete { _, _ -> disposeSpan.end() }

    // Tests block only when not STARTING; the 11-second limit covers shutdownPool's 1000 ms wait
    // plus the 10000 ms process termination wait.
    if (ApplicationManager.getApplication().isUnitTestMode && getState() !== JSLanguageServiceExecutor.State.STARTING) {
      try {
        disposeFuture.get(11, TimeUnit.SECONDS)
      }
      catch (e: InterruptedException) {
        throw RuntimeException("Failed to completely dispose service", e)
      }
      catch (e: ExecutionException) {
        throw RuntimeException("Failed to completely dispose service", e)
      }
      catch (e: TimeoutException) {
        throw RuntimeException("Failed to completely dispose service", e)
      }
    }
  }

  protected fun shutdownPool(pool: ExecutorService) {
    try {
      // CoroutineScope.cancel throws IllegalStateException for a scope without a Job; that case is
      // ignored.
      commandCoroutineScope.cancel(CancellationException("Service shutdown"))
    } catch (_: IllegalStateException) { }

    val timeoutms = 1000L
    // Interrupts the running task, such as startup blocked in awaitReadyNotification, and removes
    // queued tasks without running them.
    pool.shutdownNow()
    try {
      val terminated = pool.awaitTermination(timeoutms, TimeUnit.MILLISECONDS)
      if (!terminated) {
        LOGGER.warn(String.format("%s: Pool did not terminate in %s milliseconds", myReporter.presentableServiceName, timeoutms))
      }
      else {
        debugLog("Pool terminated")
      }
    }
    catch (ie: InterruptedException) {
      // If this thread is interrupted while waiting, it shuts the pool down again and restores its
      // own interrupt flag.
      pool.shutdownNow()
      Thread.currentThread().interrupt()
    } finally {
      // In finally, so the protocol is disposed whatever the wait returned; its failures are only
      // logged, so teardown can go on.
      val disposable = protocol as? Disposable
      if (disposable != null) {
        try {
          disposable.dispose()
        }
        catch (e: Exception) {
          LOGGER.error("Failed to dispose language service protocol", e)
        }
      }
    }
  }

  protected fun startAction(command: JSLanguageServiceCommand) {
    startAction(command.getPresentableText(myProject))
  }

  protected fun startAction(@NlsSafe text: String?) {
    // Null or empty text leaves the reporter's current process text unchanged.
    if (StringUtil.isEmpty(text)) return
    myReporter.setProcess(text)
  }

  protected fun endAction() {
    // The reporter is cleared only in STARTED, so other states keep whatever the reporter was last
    // given.
    if (getState() === JSLanguageServiceExecutor.State.STARTED) {
      myReporter.setProcess(null)
    }
  }

  private fun disposeIndicator(indicator: BackgroundableProcessIndicator) {
    try {
      if (!indicator.isCanceled) {
        indicator.cancel()
      }
      // Disposal runs on the UI thread and is skipped once the project is gone; exceptions here
      // are only logged at debug.
      UIUtil.invokeLaterIfNeeded {
        if (myProject.isDisposed) return@invokeLaterIfNeeded
        Disposer.dispose(indicator)
      }
    }
    catch (e: Exception) {
      LOGGER.debug(e.message, e)
    }
  }

  protected val isStarted: Boolean
    get() = getState() === JSLanguageServiceExecutor.State.STARTED

  override fun isValid(): Boolean {
    val state = getState()
    // Valid while STARTING or STARTED; ERROR_OR_TIMEOUT and DISPOSED both count as invalid.
    return state !== JSLanguageServiceExecutor.State.DISPOSED
           && state !== JSLanguageServiceExecutor.State.ERROR_OR_TIMEOUT
  }

  override val startErrorMessage: @Nls String?
    get() {
      //InitializeError contains diagnostic information and should be shown with priority
      val message = protocol.initializeError
      return message ?: myStartErrorMessage
    }

  fun <T> submit(presentableName: @NlsSafe String?, task: Callable<out T>): Future<T> {
    try {
      return myExecutorService.submit<T>(
        Callable {
          // The state is checked when the task runs, not when it is queued: a command submitted
          // during STARTING waits behind startup and then runs if startup reached STARTED,
          // otherwise its future fails with IllegalStateException.
          if (getState() !== JSLanguageServiceExecutor.State.STARTED)
            throw IllegalStateException("Service is not started. State = " + getState().name)

          startAction(presentableName)
          try {
            return@Callable task.call()
          }
          catch (e: IOException) {
            LOGGER.debug(e.message, e)
            throw e
          }
          catch (e: Throwable) {
            LOGGER.error(e.message, e)
            throw e
          }
          finally {
            // In finally, so the reporter's process text is cleared after failures too.
            endAction()
          }
        },
      )
    }
    catch (exception: RejectedExecutionException) {
      // Thrown once the pool has been shut down; logged at debug and passed on to the caller.
      LOGGER.debug(exception.message, exception)
      throw exception
    }
  }

  protected fun infoLog(message: @NonNls String, exception: Throwable? = null) {
    // Prefixes every message with the service name, so several services can be told apart in one
    // log.
    LOGGER.info("${myReporter.presentableServiceName}: $message", exception)
  }

  protected fun debugLog(message: @NlsSafe @NonNls String) {
    LOGGER.debug("${myReporter.presentableServiceName}: $message")
  }
}
