// Stand-in for the host IDE platform: something that releases what it holds when disposed.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
