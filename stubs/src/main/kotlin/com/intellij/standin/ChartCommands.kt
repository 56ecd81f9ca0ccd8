// Stand-in IDE launcher: what it prints of the chart editor's file.
package com.intellij.standin

import com.intellij.dataspell.charteditor.ChartVirtualFile
import com.intellij.openapi.vfs.VirtualFile

/** The chart's type and its columns with the types inferred from their values. */
fun StandInIde.printChartFile(file: VirtualFile) {
  if (file !is ChartVirtualFile) return
  println("  chart type: ${file.chartData.entity.chartType}")
  println("  columns: " + file.chartData.columns.joinToString { "${it.name} (${it.type.name.lowercase()})" })
}
