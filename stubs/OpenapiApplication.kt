// Stand-in for the host IDE platform: the application, the container of application services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application : ComponentManager() {
  /**
   * Writable here, read-only in the platform.
   */
  @Volatile
  var isUnitTestMode: Boolean = false
}

object ApplicationManager {
  private val myApplication = Application()

  @JvmStatic
  fun getApplication(): Application = myApplication
}
