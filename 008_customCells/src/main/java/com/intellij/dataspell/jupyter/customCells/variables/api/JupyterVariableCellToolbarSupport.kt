/*
 * Declares how a variable cell builds its toolbar panel for an editor cell, and finds that
 * implementation through the provider registered for the cell type, giving null when there is
 * none.
 */
package com.intellij.dataspell.jupyter.customCells.variables.api

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

interface JupyterVariableCellToolbarSupport {
  fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent


  companion object {

    fun forCellType(type: JupyterCellType): JupyterVariableCellToolbarSupport? {
      val provider = JupyterVariableCellProvider.forCellType(type)
      return provider?.toolbarSupport
    }
  }
}
