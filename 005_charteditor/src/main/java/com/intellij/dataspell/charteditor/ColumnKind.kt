/*
 * Describes one data column by position, name and a VegaLiteType that may be null.
 */
package com.intellij.dataspell.charteditor

data class ColumnKind(
  val index: Int,
  val name: String,
  val type: VegaLiteType?,
)
