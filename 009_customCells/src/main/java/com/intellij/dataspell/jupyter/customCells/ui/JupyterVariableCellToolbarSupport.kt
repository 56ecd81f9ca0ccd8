/*
 * Contract for per-type providers: initializeMetadata prepares the notebook cell, then createPanel
 * returns the form component shown in the cell's toolbar.
 */
package com.intellij.dataspell.jupyter.customCells.ui

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

internal interface JupyterVariableCellToolbarSupport {
  fun initializeMetadata(cell: JupyterCell)

  fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent
}
