/*
 * Returns a variable name only for SQL cells; any other cell type, or an SQL cell without
 * metadata, gives null.
 */
package com.intellij.dataspell.jupyter.customCells.sql

import com.intellij.dataspell.jupyter.customCells.JupyterCellDataFrameProvider
import com.intellij.dataspell.jupyter.customCells.sql.metadata.sqlMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** An SQL cell leaves its result in the variable its metadata names. */
class JupyterSqlCellDataFrameProvider : JupyterCellDataFrameProvider {
  override fun getDataFrameVariableName(editor: Editor, ordinal: Int, cell: JupyterCell): String? {
    if (cell.cellType != JupyterCellType.SQL) return null
    return cell.sqlMetadata?.variableName
  }
}
