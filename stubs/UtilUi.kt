// Stand-in for the host IDE platform: UI utilities. With no UI thread here, runs at once.
package com.intellij.util.ui

object UIUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) = runnable.run()
}
