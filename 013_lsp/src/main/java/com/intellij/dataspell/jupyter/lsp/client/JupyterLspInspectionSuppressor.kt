/*
 * Suppresses the inspections whose ids a subclass lists in suppressedInspections, but only for
 * elements in a file that JupyterLspSettings reports as being in a Jupyter notebook. Elements in
 * any other file keep all inspections, and no suppression actions are offered.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.codeInspection.InspectionSuppressor
import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.dataspell.jupyter.lsp.settings.JupyterLspSettings
import com.intellij.psi.PsiElement

abstract class JupyterLspInspectionSuppressor : InspectionSuppressor {
  abstract val suppressedInspections: Set<String>

  override fun isSuppressedFor(element: PsiElement, toolId: String): Boolean {
    // A containing file with no virtual file is not treated as a notebook.
    if (!JupyterLspSettings.isInJupyterNotebook(element.project, element.containingFile.virtualFile ?: return false)) {
      return false
    }
    return suppressedInspections.contains(toolId)
  }

  /**
   * Returns an empty array, so the user gets no quick fix for adding a suppression.
   */
  override fun getSuppressActions(element: PsiElement?, toolId: String): Array<SuppressQuickFix> {
    return SuppressQuickFix.EMPTY_ARRAY
  }
}
