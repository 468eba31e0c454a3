/*
 * Lets a command give the text shown for it in a given project, which may be null.
 */
package com.intellij.lang.javascript.service.protocol

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe

/**
 * A command sent to a language service.
 */
interface JSLanguageServiceCommand {
  fun getPresentableText(project: Project): @NlsSafe String?
}
