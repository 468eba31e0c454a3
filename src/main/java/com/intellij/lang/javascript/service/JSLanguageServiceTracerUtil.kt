/*
 * Builds OpenTelemetry spans for the language service: traceSpanBuilder takes a builder from the
 * global tracer named after a class and sets a given parent, and withTraceSpan starts such a span,
 * keeps it current around a block and ends it however the block finishes.
 */
package com.intellij.lang.javascript.service

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder
import io.opentelemetry.context.Context
import org.jetbrains.annotations.NonNls

object JSLanguageServiceTracerUtil {
  /**
   * A span named [name] from the tracer of [clazz]; its parent is [parent] if given, else the
   * span current when it starts.
   */
  @JvmStatic
  fun traceSpanBuilder(clazz: Class<*>, name: @NonNls String, parent: Span?): SpanBuilder {
    val builder = GlobalOpenTelemetry.getTracer(clazz.name).spanBuilder(name)
    if (parent != null) {
      builder.setParent(Context.current().with(parent))
    }
    return builder
  }
}

/**
 * Runs [block] inside a new span, current while it runs, and returns its value.
 */
inline fun <T> withTraceSpan(clazz: Class<*>, name: @NonNls String, parent: Span?, block: () -> T): T {
  val span = JSLanguageServiceTracerUtil.traceSpanBuilder(clazz, name, parent).startSpan()
  try {
    // use closes the scope, restoring the previously current span, before finally ends the span,
    // even when block throws.
    return span.makeCurrent().use { block() }
  }
  finally {
    span.end()
  }
}
