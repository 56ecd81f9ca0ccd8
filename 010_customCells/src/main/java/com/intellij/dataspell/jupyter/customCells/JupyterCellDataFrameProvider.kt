package com.intellij.dataspell.jupyter.customCells

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/** Tells the DataFrame variable a cell of one type leaves behind, or null. */
interface JupyterCellDataFrameProvider {
  fun getDataFrameVariableName(editor: Editor, ordinal: Int, cell: JupyterCell): String?

  companion object {
    // Providers are asked in extension-list order and the first non-null name wins, so an earlier
    // provider shadows later ones for the same cell.
    val EP_NAME = ExtensionPointName<JupyterCellDataFrameProvider>("com.intellij.dataspell.jupyterCellDataFrameProvider")

    /** The first name a registered provider gives for the cell. */
    fun getDataFrameVariableName(editor: Editor, ordinal: Int, cell: JupyterCell): String? =
      EP_NAME.getExtensionList().firstNotNullOfOrNull { it.getDataFrameVariableName(editor, ordinal, cell) }
  }
}
