// Stand-in for the host IDE platform: a progress indicator that the host would show in its status bar.
package com.intellij.openapi.progress.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project

/**
 * Ignores its arguments and shows no status-bar progress.
 */
class BackgroundableProcessIndicator(
  project: Project?,
  title: String,
  cancelText: String?,
  tooltip: String?,
  cancellable: Boolean,
) : EmptyProgressIndicator(), Disposable {
  override fun dispose() {}
}
