// Stand-in for the host IDE platform: string utilities.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun escapeLineBreak(text: String): String = text.replace("\n", "\\n").replace("\r", "\\r")

  @JvmStatic
  fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()
}
