/*
 * Reads and writes a cell's visualization metadata as a Jackson tree stored under one metadata
 * key. Reads return null for any cell whose type is not VISUALIZATION. Writing null removes the
 * entry, and the default variant substitutes an empty metadata object.
 */
@file:JvmName("VisualizationCellMetadataKt")

package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellMetadata.Companion.keyVisualizationCellMetadata
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell

fun JupyterCell.getVisualizationMetadata(): VisualizationCellMetadata? =
    if (cellType != JupyterCustomCellTypes.VISUALIZATION) {
      null
    }
    else {
      jackson.treeToValue(
        getMetadata(keyVisualizationCellMetadata),
        VisualizationCellMetadata::class.java
      )
    }

fun JupyterCell.setVisualizationMetadata(value: VisualizationCellMetadata?) =
    if (value == null) {
      removeMetadata(keyVisualizationCellMetadata)
    }
    else {
      // The value is converted to a JSON tree, so fields left null are dropped by the class's
      // NON_NULL inclusion rule.
      setMetadata(keyVisualizationCellMetadata, jackson.valueToTree(value))
    }

fun JupyterCell.getVisualizationMetadataOrDefault(): VisualizationCellMetadata =
  getVisualizationMetadata() ?: VisualizationCellMetadata()
