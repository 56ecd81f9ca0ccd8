/*
 * Adapts a visualization cell's metadata to the data-input property interface, reading and writing
 * the variable name there with "df" as the default. Validation uses the notebook language's
 * identifier rules and accepts any value when no language is given.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellProperty
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputUniqueNameGenerator
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputUtil
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.lang.Language
import com.intellij.openapi.project.Project

class JupyterVisualizationInputVariableName(private val cell: JupyterCell,
                                            private val language: Language? = null) : JupyterDataInputCellProperty {
  override fun set(value: String) {
    // Copying the existing or default metadata changes only the name and leaves the other fields
    // intact.
    cell.setVisualizationMetadata(cell.getVisualizationMetadataOrDefault().copy(variableName = value))
  }

  override fun get(): String? {
    val name = cell.getVisualizationMetadata()?.variableName
    return name
  }

  override fun default(): String = "df"

  override fun isValid(value: String, project: Project?): Boolean {
    if (language != null) {
      return JupyterDataInputUtil.isValidIdentifier(value, project, language)
    }
    return true
  }

  companion object {
    /**
     * Shares the "df" base with default() and reads each cell's existing name from its
     * visualization metadata.
     */
    val nameGenerator = JupyterDataInputUniqueNameGenerator("df") {
      it.getVisualizationMetadata()?.variableName
    }
  }
}
