/*
 * Declares internal operations for converting between notebooks and Python files, exporting data,
 * reading selected files and listing export formats.
 */
package com.intellij.dataspell.llm

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

@ApiStatus.Internal
interface DataSpellApiLlmFacade {

  /**
   * Converters return the produced file or null; format conversion and data export report only
   * success as a Boolean.
   */
  suspend fun convertJupyterToPython(directoryPath: Path, sourceFileName: String, targetFileName: String): VirtualFile?

  suspend fun convertPythonToJupyter(directoryPath: Path, sourceFileName: String, targetFileName: String): VirtualFile?

  suspend fun convertJupyterToFormat(directoryPath: Path, fileName: String, format: String): Boolean

  suspend fun exportData(grid: Any, formatId: String): Boolean

  fun getSelectedFiles(filter: ((VirtualFile) -> Boolean)? = null): List<VirtualFile>

  fun getJupyterExportFormats(): List<ExportFormat>

  fun getDataExportFormats(): List<ExportFormat>

  fun setUpMiniCondaSdk()

}
