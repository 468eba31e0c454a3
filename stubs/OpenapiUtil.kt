// Stand-in for the host IDE platform: small utilities.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

fun interface Computable<T> {
  fun compute(): T
}

object Disposer {
  /**
   * Only calls dispose(); the platform also disposes registered children.
   */
  @JvmStatic
  fun dispose(disposable: Disposable) = disposable.dispose()
}

class Key<T>(private val name: String) {
  override fun toString(): String = name
}

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
annotation class NlsSafe
