/*
 * Looks up a key in the messages.JavaScriptBundle resource bundle, loaded once, and fills the
 * message's {0}-style placeholders with params through MessageFormat.
 */
package com.intellij.lang.javascript

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.text.MessageFormat
import java.util.ResourceBundle

@NonNls
private const val BUNDLE = "messages.JavaScriptBundle"

object JavaScriptBundle {
  private val myBundle = ResourceBundle.getBundle(BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): @Nls String {
    // A key missing from the bundle makes getString throw MissingResourceException.
    return MessageFormat.format(myBundle.getString(key), *params)
  }
}
