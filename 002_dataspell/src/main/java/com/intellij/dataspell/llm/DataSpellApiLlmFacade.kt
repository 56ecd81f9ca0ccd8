/*
 * Declares suspend operations that convert notebooks between Jupyter and Python files, export
 * notebooks or data grids to a format, and set up a MiniConda SDK. It also has lookups for
 * selected files and export formats.
 */
package com.intellij.dataspell.llm

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

@ApiStatus.Internal
interface DataSpellApiLlmFacade {
  suspend fun convertJupyterToPython(
    directoryPath: Path,
    sourceFileName: String,
    targetFileName: String,
  ): VirtualFile?

  suspend fun convertPythonToJupyter(
    directoryPath: Path,
    sourceFileName: String,
    targetFileName: String,
  ): VirtualFile?

  suspend fun convertJupyterToFormat(
    directoryPath: Path,
    fileName: String,
    format: String,
  ): Boolean

  /**
   * The grid is typed Any, so its real type is left to the implementation.
   */
  suspend fun exportData(
    grid: Any,
    formatId: String,
  ): Boolean

  fun getSelectedFiles(filter: ((VirtualFile) -> Boolean)? = null): List<VirtualFile>

  fun getJupyterExportFormats(): List<ExportFormat>

  fun getDataExportFormats(): List<ExportFormat>

  suspend fun setUpMiniCondaSdk()
}
