// Stand-in for the host IDE platform: object utilities.
package com.intellij.util

object ObjectUtils {
  @JvmStatic
  fun <T> coalesce(first: T?, second: T?): T? = first ?: second
}
