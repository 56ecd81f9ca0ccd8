/*
 * Registers VariableCellCompletionProvider for basic completion at any PSI element, leaving all
 * filtering to the provider itself.
 */
package com.intellij.dataspell.jupyter.customCells.variables.python

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.patterns.PlatformPatterns

/** Registers completion of names bound in "variable" cells. */
class VariableCellPyCompletionContributor : CompletionContributor() {
  init {
    extend(CompletionType.BASIC, PlatformPatterns.psiElement(), VariableCellCompletionProvider())
  }
}
