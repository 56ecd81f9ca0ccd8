/*
 * Lets the user edit the CSV format of the file that the selected data-input cell imports. update
 * shows and enables the action only when the cell's metadata resolves to a local file whose
 * extension maps to JupyterCsvDropHandler. actionPerformed opens the data format dialog for that
 * file and saves the chosen format.
 */
package com.intellij.dataspell.jupyter.customCells.data.input

import com.intellij.database.actions.EditAsTableAction
import com.intellij.database.csv.CsvFormatResolver
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.jupyter.data.input.getDataInputMetadata
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.PythonLanguage

class JupyterDataInputCsvFormatAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // update runs off the UI thread, where it reads the notebook, cell metadata and file system.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = getImportedCsvFile(e) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val vFile = getImportedCsvFile(e) ?: return
    val document = FileDocumentManager.getInstance().getDocument(vFile, project) ?: return
    val selectedFormat = EditAsTableAction.showDataFormatEditorDialog(project, vFile, document, null)
    // A null result from the dialog leaves the stored format unchanged.
    if (selectedFormat != null) {
      CsvFormatResolver.saveCsvFormatAndUpdateEditor(project, selectedFormat, vFile)
    }
  }

  private fun getImportedCsvFile(e: AnActionEvent): VirtualFile? {
    val importedFile = getImportedFile(e) ?: return null
    return if (importedFile.isCsv()) importedFile else null
  }

  /**
   * A file counts as CSV when the Python drop handler registered for its extension is the CSV one,
   * so "tsv" files qualify too.
   */
  private fun VirtualFile.isCsv(): Boolean = getDropHandler(this) is JupyterCsvDropHandler

  private fun getDropHandler(vFile: VirtualFile) =
    TableDataFileDropHandler.findApplicable(PythonLanguage.getInstance(), vFile.extension ?: "")

  private fun getImportedFile(e: AnActionEvent): VirtualFile? {
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return null
    val notebookFile = getNotebookFileOrNull(editor) ?: return null
    val notebook = notebookFile.notebookOrNull ?: return null
    // Every link of the chain must exist: editor, notebook file, notebook, selected cell,
    // data-input metadata and file path. Otherwise null hides the action.
    val cellInterval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return null
    val cell = notebook.getCellOrNull(cellInterval.ordinal) ?: return null
    val metadata = cell.getDataInputMetadata() ?: return null
    val notebookPath = notebookFile.originFile.toNioPath()
    // The imported path is resolved against the notebook's origin file path.
    val importedFilePath = metadata.getFilePath(notebookPath) ?: return null
    return LocalFileSystem.getInstance().findFileByNioFile(importedFilePath)
  }
}
