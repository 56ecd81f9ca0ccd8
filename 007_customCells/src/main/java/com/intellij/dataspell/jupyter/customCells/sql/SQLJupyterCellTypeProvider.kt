/*
 * Describes the SQL cell type with its "sql" header, its display label from the resource bundle,
 * and its editor language.
 */
package com.intellij.dataspell.jupyter.customCells.sql

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.PlainTextLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.getSqlLanguageOrNull
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

class SQLJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType: JupyterCellType
    get() = JupyterCellType.SQL

  override val cellHeader: String
    get() = "sql"

  /**
   * The default argument is ignored, so plain text is used whenever getSqlLanguageOrNull returns
   * null.
   */
  override fun getLanguage(default: Language): Language = getSqlLanguageOrNull() ?: PlainTextLanguage.INSTANCE

  override val presentationText: String
    get() = JupyterCustomCellsBundle.message("action.JupyterAddSQLCellAction.text")
}
