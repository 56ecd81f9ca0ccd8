/*
 * Converts SQL cells between their stored form and their editor form. After loading, code cells
 * that begin with the %%sql magic become SQL cells without that line. Before saving, SQL cells in
 * the notebook copy become code cells again with "%%sql\n" prepended, so a load-and-save round
 * trip restores the magic line.
 */
package com.intellij.dataspell.jupyter.customCells.sql.converter

import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

class JupyterNotebookSqlConverter : JupyterNotebookConverter {
  override fun convertAfterLoading(notebook: JupyterNotebook) {
    notebook.computeCells().forEach { cell ->
      when {
        // trimEnd accepts trailing spaces such as "%%sql  ", but leading spaces prevent a match.
        // Cells that carry data-input table metadata stay code cells.
        cell.cellTypeProvider.jupyterCellType == JupyterCellType.CODE &&
        cell.source.substringBefore("\n").trimEnd() == "%%sql" &&
        cell.getDataInputTableMetadata() == null -> {
          // A cell holding just "%%sql" with no newline ends up with an empty source.
          cell.cellTypeProvider = JupyterCellTypeProvider.providerByType(JupyterCellType.SQL)
          // Drop the leading %%sql magic line
          cell.source = cell.source.split("\n").drop(1).joinToString("\n")
        }
      }
    }
  }

  override fun convertBeforeSave(notebookCopy: JupyterNotebook) {
    notebookCopy.computeCells().forEach { cell ->
      if (cell.cellTypeProvider.jupyterCellType == JupyterCellType.SQL) {
        cell.cellTypeProvider = JupyterCellTypeProvider.providerByType(JupyterCellType.CODE)
        cell.source = "%%sql\n" + cell.source
      }
    }
  }
}
