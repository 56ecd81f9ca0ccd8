package com.intellij.dataspell.jupyter.customCells.dataWrangler

import com.intellij.dataWrangler.jupyterPython.serialisation.SerializableTransformationStep

/**
 * What a Data Wrangler cell keeps under its "data_wrangler" metadata key: the generated source, the input and output
 * variable names, the steps and the input frame's columns.
 */
data class JupyterDataWranglerCellMetadata(
  val source: String? = null,
  val inputVariableName: String? = null,
  val variableName: String? = null,
  val steps: List<SerializableTransformationStep>? = null,
  val tableInfo: JupyterTableInfo? = null,
) {
  companion object {
    /**
     * Every field is null here, so readers must handle a cell with no source, names, steps or
     * table info.
     */
    fun getDefault(): JupyterDataWranglerCellMetadata = JupyterDataWranglerCellMetadata()
  }
}

/** Column types and names of the input frame, in column order. */
data class JupyterTableInfo(
  val columnTypes: List<String?> = emptyList(),
  val columnNames: List<String> = emptyList(),
)
