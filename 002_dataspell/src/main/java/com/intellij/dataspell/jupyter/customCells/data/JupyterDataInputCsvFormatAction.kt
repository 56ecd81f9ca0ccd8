/*
 * Adds an editor action that lets the user change the CSV or TSV format of the file imported by
 * the selected data input cell. update and actionPerformed both resolve that file again through
 * getImportedCsvFile: editor, notebook, selected cell, the cell's stored path, then the local file
 * system. The action is shown only when every step succeeds and the file has a matching extension.
 */
package com.intellij.dataspell.jupyter.customCells.data

import com.intellij.database.actions.EditAsTableAction
import com.intellij.database.csv.CsvFormatResolver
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
import java.util.Locale

internal class JupyterDataInputCsvFormatAction : DumbAwareAction() {

  override fun getActionUpdateThread(): ActionUpdateThread {
    // The update check runs on a background thread, where it reads the notebook and looks up the
    // file on each call.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // Any failed lookup along the chain hides and disables the action rather than leaving it
    // visible but inactive.
    e.presentation.isEnabledAndVisible = getImportedCsvFile(e) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val vFile = getImportedCsvFile(e) ?: return
    val document = FileDocumentManager.getInstance().getDocument(vFile, project) ?: return

    // The format dialog works on the file's document; a null result leaves the saved format and
    // the editor unchanged.
    val selectedFormat = EditAsTableAction.showDataFormatEditorDialog(project, vFile, document, null)
    if (selectedFormat != null) {
      CsvFormatResolver.saveCsvFormatAndUpdateEditor(project, selectedFormat, vFile)
    }
  }

  private fun getImportedCsvFile(e: AnActionEvent): VirtualFile? {
    val importedFile = getImportedFile(e)
    return if (importedFile != null && isCsv(importedFile)) importedFile else null
  }

  /**
   * The extension is compared case-insensitively, so "Data.TSV" gives "tsv" and matches; a file
   * without an extension gives null, which matches neither value.
   */
  private fun isCsv(vFile: VirtualFile) = vFile.extension?.lowercase(Locale.ROOT).let {
    it == "csv" || it == "tsv"
  }

  private fun getImportedFile(e: AnActionEvent): VirtualFile? {
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return null
    val notebookFile = editor.getNotebookFileOrNull() ?: return null
    val notebook = notebookFile.notebookOrNull ?: return null

    val dataContext = e.dataContext
    val selectedCell = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return null
    val ordinal = selectedCell.ordinal
    val cell = notebook.getCellOrNull(ordinal) ?: return null

    // The cell's stored path is resolved with the notebook's own file path passed in; a cell
    // without data input metadata, or a path not present in the local file system, gives null.
    val filePath = cell.getDataInputMetadata()?.getFilePath(notebookFile.originFile.toNioPath()) ?: return null
    return LocalFileSystem.getInstance().findFileByNioFile(filePath)
  }
}
