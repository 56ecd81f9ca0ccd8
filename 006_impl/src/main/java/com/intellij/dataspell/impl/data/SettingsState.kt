/*
 * Persisted settings that keep chosen tables as TableState entries and chosen files as URL
 * strings.
 */
package com.intellij.dataspell.impl.data

import com.intellij.util.xmlb.annotations.XCollection

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class SettingsState(
  @XCollection
  var tables: List<TableState> = emptyList(),

  @XCollection
  var fileUrls: List<String> = emptyList(),
)
