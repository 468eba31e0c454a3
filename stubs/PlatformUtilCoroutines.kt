// Stand-in for the host IDE platform: coroutine scope utilities.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A scope named [name] over [context], whose job is a child of this scope's.
 */
fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext): CoroutineScope {
  return CoroutineScope(coroutineContext + context + SupervisorJob(coroutineContext[Job]) + CoroutineName(name))
}
