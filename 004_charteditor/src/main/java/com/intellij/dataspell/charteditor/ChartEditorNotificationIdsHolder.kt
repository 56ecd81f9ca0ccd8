/*
 * Supplies the platform with the SVG and PNG export failure notification ids, returned as a fixed
 * list.
 */
package com.intellij.dataspell.charteditor

import com.intellij.notification.impl.NotificationIdsHolder

internal class ChartEditorNotificationIdsHolder : NotificationIdsHolder {
  override fun getNotificationIds(): List<String> = listOf(
    ChartEditorNotificationIds.EXPORT_SVG_FAILED,
    ChartEditorNotificationIds.EXPORT_PNG_FAILED,
  )
}
