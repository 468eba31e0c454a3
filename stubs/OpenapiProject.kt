// Stand-in for the host IDE platform: a project, the container of project services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

open class Project : ComponentManager() {
  /**
   * Writable here; read-only in the platform.
   */
  @Volatile
  var isDisposed: Boolean = false
}
