/*
 * Exports a Jupyter notebook to PDF by running nbconvert's webpdf exporter with the project's
 * Python SDK, then shows the result in the system file manager. actionPerformed first saves the
 * notebook on the EDT. Then, inside UniqueConversion.tryExecute and a background progress task, it
 * makes sure nbconvert and Playwright are installed, runs the export and refreshes the VFS for the
 * output. update reads the same UniqueConversion service and disables the action while it reports
 * the file as locked, so both methods depend on that shared per-file state. Subclasses supply
 * extra nbconvert arguments through the constructor.
 */
package com.intellij.dataspell.impl.jupyter.actions

import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.ide.actions.RevealFileAction
import com.intellij.jupyter.py.actions.convert.JupyterNbConvertOperationException
import com.intellij.jupyter.py.actions.convert.NbConvertErrorDialog
import com.intellij.jupyter.py.actions.convert.NbConverterUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findDocument
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.python.sdk.pythonSdk
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal sealed class JupyterExportToPdfActionBase(vararg args: String) : DumbAwareAction() {
  /**
   * The three fixed flags come first and subclass arguments are appended after them, so a subclass
   * passing one argument yields four in total.
   */
  private val nbconvertArgs = arrayOf(
    "--allow-chromium-download",
    "--TemplateExporter.exclude_output_prompt=True",
    "--TemplateExporter.exclude_input_prompt=True",
    *args
  )

  override fun actionPerformed(e: AnActionEvent) {
    currentThreadCoroutineScope().launch {
      // A missing project, SDK or file ends the coroutine quietly, before anything is saved or
      // converted.
      val project = e.project ?: return@launch
      val pythonSdk = project.pythonSdk ?: return@launch
      val file = e.getData(PlatformDataKeys.VIRTUAL_FILE) ?: return@launch

      // Save the notebook (or everything, if it has no document) before converting it
      withContext(Dispatchers.EDT) {
        // Saving before the export makes the file on disk match the editor contents that the
        // conversion reads.
        writeIntentReadAction {
          file.findDocument()?.let {
            FileDocumentManager.getInstance().saveDocument(it)
          } ?: run {
            FileDocumentManager.getInstance().saveAllDocuments()
          }
        }
      }

      val uniqueConversion = serviceAsync<UniqueConversion>()
      uniqueConversion.tryExecute(file) {
        withBackgroundProgress(project, DataSpellImplBundle.message("progress.title.converting.notebook.to.pdf")) {
          NbConverterUtils.ensureNbConvertInstalled(project, pythonSdk)
          NbConverterUtils.ensurePlaywrightInstalled(project, pythonSdk)
          try {
            // The export is given three minutes; a failure surfaces as
            // JupyterNbConvertOperationException and is shown in the resolve dialog below.
            NbConverterUtils.execNbConvertExportCode(project, file, "webpdf", 3.toDuration(DurationUnit.MINUTES), nbconvertArgs)
            val pdfPath = file.toPdfPath()

            // The refresh lets the IDE see the new PDF; the VFS refresh call is made on the EDT.
            LocalFileSystem.getInstance().refreshAndFindFileByNioFile(pdfPath)?.let {
              withContext(Dispatchers.EDT) {
                VfsUtil.markDirtyAndRefresh(true, true, true, it)
              }
            }
            // If no PDF exists at the expected path, the containing folder is opened instead.
            if (pdfPath.exists()) RevealFileAction.openFile(pdfPath) else RevealFileAction.openDirectory(pdfPath.parent)
          }
          catch (t: JupyterNbConvertOperationException) {
            withContext(Dispatchers.EDT) {
              NbConvertErrorDialog.showResolveDialog(project, "webpdf", file, t.output)
            }
          }
        }
      }
    }
  }

  /**
   * The last extension is replaced in the same directory, e.g. /work/report.ipynb becomes
   * /work/report.pdf.
   */
  private fun VirtualFile.toPdfPath(): Path {
    val path = Path.of(path)
    val fileName = path.fileName.toString()
    val nameWithoutExtension = FileUtilRt.getNameWithoutExtension(fileName)
    return path.resolveSibling("$nameWithoutExtension.pdf")
  }

  override fun update(e: AnActionEvent) {
    // With no file in context, the presentation is left unchanged.
    val file = e.getData(PlatformDataKeys.VIRTUAL_FILE) ?: return
    val presentation = e.presentation
    ApplicationManager.getApplication().service<UniqueConversion>().let {
      presentation.setEnabled(!it.isLocked(file))
    }
  }

  /**
   * Running update on a background thread lets it query the service off the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
