package com.intellij.dataspell.jupyter.customCells.ui.actions

import com.intellij.jupyter.core.core.impl.actions.insert.NotebookInsertCellAction
import com.intellij.notebooks.jupyter.core.jupyter.CellType

/**
 * Inserts a code cell marked with "sql", not a separate cell type.
 */
class NotebookInsertSQLCellAction : NotebookInsertCellAction(
  cellType = CellType.CODE,
  commentChar = "sql"
)
