/*
 * Persisted state: the last notification time as an ISO-8601 string, or null if none.
 */
package com.intellij.dataspell.impl.toolwindow.suggestion

data class DataFileNotificationState(
  var lastNotificationTime: String? = null
)
