/*
 * Collects the variable names already claimed by data input cells in a notebook. Each cell is
 * checked for a name in its data input metadata and then in its table metadata, and the set drops
 * duplicates.
 */
package com.intellij.dataspell.jupyter.customCells.data

import com.intellij.jupyter.core.editor.handlers.NotebookVariableNameExtractor
import com.intellij.jupyter.core.jupyter.data.input.getDataInputMetadata
import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook

internal class DataSpellNotebookVariableNameExtractor : NotebookVariableNameExtractor {

  override fun extractExistingNames(notebook: JupyterNotebook): Set<String> {
    return mutableSetOf<String>().apply {
      for (cell in notebook.computeCells()) {
        // When a cell has both kinds of metadata, the data input name wins and the table name is
        // ignored.
        val name = cell.getDataInputMetadata()?.variableName ?: cell.getDataInputTableMetadata()?.variableName
        if (name != null) {
          add(name)
        }
      }
    }
  }
}
