package com.intellij.dataspell.charteditor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.io.IOException

/**
 * In-memory file that holds chart data built from a source file;
 * it is placed under the source file's parent directory.
 */
class ChartVirtualFile(
  val chartData: DSChartData,
  val sourceFile: VirtualFile,
  filename: String,
) : LightVirtualFile(filename, ChartFileType.instance, "") {
  /**
   * A failed rename is swallowed and the file keeps its old name.
   */
  override fun rename(requestor: Any?, newName: String) {
    try {
      super.rename(requestor, newName)
    }
    catch (_: IOException) {
    }
  }

  /**
   * Reports the source file's directory as parent, so the chart appears beside its source.
   */
  override fun getParent(): VirtualFile? {
    return sourceFile.parent
  }

  /**
   * Writable even though ChartFileType reports itself read-only.
   */
  override fun isWritable(): Boolean {
    return true
  }
}
