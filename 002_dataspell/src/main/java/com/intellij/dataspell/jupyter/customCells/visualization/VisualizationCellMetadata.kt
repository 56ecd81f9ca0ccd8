/*
 * Jackson-serializable metadata of a visualization cell; null fields are omitted from JSON, and
 * the companion constant names the cell metadata key.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class VisualizationCellMetadata(
  val vegaSpec: String? = null,
  val variableName: String? = null,
  val plotName: String? = null,
  val columnsNames: Set<String> = emptySet(),
) {
  companion object {
    const val keyVisualizationCellMetadata = "VisualizationCellData"
  }
}
