/*
 * Exposes the Python variable name for a cell's SQL result as an editable data-input property,
 * reading and writing it through the cell's SQL metadata. A name is accepted only if Python's name
 * validation treats it as an identifier. The shared name generator receives the "df_sql" base and
 * a lookup of each cell's stored variable name.
 */
package com.intellij.dataspell.jupyter.customCells.sql.metadata

import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellProperty
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputUniqueNameGenerator
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.lang.LanguageNamesValidation
import com.intellij.openapi.project.Project
import com.jetbrains.python.PythonLanguage

class JupyterSqlVariableName(private val cell: JupyterCell) : JupyterDataInputCellProperty {
  companion object {
    fun isValid(value: String, project: Project?): Boolean {
      val validator = LanguageNamesValidation.INSTANCE.forLanguage(PythonLanguage.getInstance())
      return validator.isIdentifier(value, project)
    }

    val nameGenerator = JupyterDataInputUniqueNameGenerator("df_sql") { it.sqlMetadata?.variableName }
  }

  override fun get(): String? = cell.sqlMetadata?.variableName

  /**
   * Copies the existing or default metadata, so the data source name is kept while only the
   * variable name changes.
   */
  override fun set(value: String) {
    val metadata = cell.sqlMetadataOrDefault
    cell.sqlMetadata = metadata.copy(variableName = value)
  }

  override fun default(): String = SqlCellMetadata.variableName

  override fun isValid(value: String, project: Project?): Boolean = Companion.isValid(value, project)
}
