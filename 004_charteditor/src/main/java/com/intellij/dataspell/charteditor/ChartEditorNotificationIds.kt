/*
 * Holds the notification group id and the ids of two export failure notifications.
 */
package com.intellij.dataspell.charteditor

internal object ChartEditorNotificationIds {
  const val GROUP_ID = "dataspell.chart.editor"
  const val EXPORT_SVG_FAILED = "dataspell.chart.editor.export.svg.failed"
  const val EXPORT_PNG_FAILED = "dataspell.chart.editor.export.png.failed"
}
