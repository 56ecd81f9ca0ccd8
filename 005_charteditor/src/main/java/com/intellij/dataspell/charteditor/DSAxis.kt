/*
 * Names the two chart axes, X and Y.
 */
package com.intellij.dataspell.charteditor

enum class DSAxis {
  X,
  Y,
}
