/*
 * Produces a documentation target only for VariableCellLightElement and returns null for any other
 * element, leaving those to other providers.
 */
package com.intellij.dataspell.jupyter.customCells.variables.python

import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.PsiDocumentationTargetProvider
import com.intellij.psi.PsiElement

class VariableCellDocumentationTargetProvider : PsiDocumentationTargetProvider {
  override fun documentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget? {
    if (element !is VariableCellLightElement) return null
    return VariableCellDocumentationTarget(element)
  }
}
