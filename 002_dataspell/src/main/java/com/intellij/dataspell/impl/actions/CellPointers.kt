/*
 * Pair of pointers that locate the inserted data and chart cells.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.notebooks.visualization.NotebookIntervalPointer

internal data class CellPointers(
  val dataPtr: NotebookIntervalPointer?,
  val vizPtr: NotebookIntervalPointer?
)
