// Stand-in for the host IDE platform: the logger, on java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val myLogger: java.util.logging.Logger) {
  companion object {
    /**
     * Category is the bare class name; the platform's getInstance prefixes it with "#".
     */
    @JvmStatic
    fun getInstance(clazz: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(clazz.name))
  }

  val isDebugEnabled: Boolean
    get() = myLogger.isLoggable(Level.FINE)

  val isTraceEnabled: Boolean
    get() = myLogger.isLoggable(Level.FINEST)

  fun trace(message: String) = myLogger.log(Level.FINEST, message)

  fun debug(message: String?, t: Throwable? = null) = myLogger.log(Level.FINE, message, t)

  fun info(message: String, t: Throwable?) = myLogger.log(Level.INFO, message, t)

  fun warn(message: String) = myLogger.log(Level.WARNING, message)

  fun error(t: Throwable) = error(t.message, t)

  fun error(message: String?, t: Throwable) = myLogger.log(Level.SEVERE, message, t)
}
