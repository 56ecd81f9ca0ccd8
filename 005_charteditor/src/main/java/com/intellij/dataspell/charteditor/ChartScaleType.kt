/*
 * Enumerates the scale kinds a chart can use, including a Default option.
 */
package com.intellij.dataspell.charteditor

enum class ChartScaleType {
  Default,
  Discrete,
  Continuous,
}
