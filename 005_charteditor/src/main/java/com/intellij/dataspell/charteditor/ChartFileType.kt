/*
 * Defines one shared binary, read-only file type for charts, reachable only through the companion
 * instance because the constructor is private.
 */
package com.intellij.dataspell.charteditor

import com.intellij.openapi.fileTypes.FileType
import icons.ChartsIcons
import javax.swing.Icon

class ChartFileType private constructor() : FileType {
  companion object {
    /**
     * One constant serves as name, display name and description.
     */
    private const val NAME = "Chart Editor"

    val instance = ChartFileType()
  }

  override fun getName(): String = NAME

  override fun getDisplayName(): String = NAME

  override fun getDescription(): String = NAME

  override fun getDefaultExtension(): String = ""

  override fun getIcon(): Icon = ChartsIcons.Chart.Chart

  override fun isBinary(): Boolean = true

  override fun isReadOnly(): Boolean = true
}
