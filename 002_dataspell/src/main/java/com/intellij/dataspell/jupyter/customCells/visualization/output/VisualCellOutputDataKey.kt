/*
 * Serializable key for a visual cell's output, carrying its spec string, interval pointer and
 * nullable execution count; the spec alone feeds diffing.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.output

import com.intellij.jupyter.core.jupyter.editor.outputs.HasExecutionCount
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
data class VisualCellOutputDataKey(
  val spec: String,
  @Polymorphic val interval: NotebookIntervalPointer,
  override val executionCount: Int?,
) : HasExecutionCount {
  override val statisticKey: NotebookOutputKeyType
    get() = NotebookOutputKeyType.LETS_PLOT

  /**
   * Interval and execution count are left out, so two keys with the same spec show no content
   * difference.
   */
  override fun getContentForDiffing(): String = spec
}
