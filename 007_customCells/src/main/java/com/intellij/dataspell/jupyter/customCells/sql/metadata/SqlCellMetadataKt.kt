/*
 * Extension accessors that convert a cell's SQL metadata between a Jackson JSON tree and
 * SqlCellMetadata. Setting the metadata to null removes the key entirely.
 */
@file:JvmName("SqlCellMetadataKt")

package com.intellij.dataspell.jupyter.customCells.sql.metadata

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

var JupyterCell.sqlMetadata: SqlCellMetadata?
  get() = jackson.treeToValue(getMetadata(SqlCellMetadata.keySqlCellMetadata),
                              SqlCellMetadata::class.java)
  set(value) {
    if (value == null) removeMetadata(SqlCellMetadata.keySqlCellMetadata)
    else setMetadata(SqlCellMetadata.keySqlCellMetadata, jackson.valueToTree(value))
  }

val JupyterCell.sqlMetadataOrDefault: SqlCellMetadata
  get() = sqlMetadata ?: SqlCellMetadata()

/**
 * True only for SQL cells that have metadata but no data source name. For example,
 * {"python_variable_name":"df_sql"} qualifies.
 */
fun checkIfDataFrameSQLCell(cell: JupyterCell) =
  cell.cellTypeProvider.jupyterCellType == JupyterCellType.SQL && cell.sqlMetadata != null && cell.sqlMetadata?.dataSourceName == null
