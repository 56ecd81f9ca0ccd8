/*
 * Implements the DataSpell LLM facade for one project: converting notebooks to and from Python
 * scripts, exporting notebooks in other formats, listing export formats, and exporting grid data
 * through a dump dialog. Both conversions resolve names against one directory and check
 * extensions. They then create the target if it is absent and look it up in the VFS before
 * converting. Format export saves documents on the EDT and ensures the tools in the project's
 * Python SDK. It then runs nbconvert and refreshes the notebook's folder.
 */
package com.intellij.dataspell.impl.llm.facade

import com.intellij.database.datagrid.DataGrid
import com.intellij.database.extractors.DataExtractorFactories
import com.intellij.database.extractors.DataExtractorFactory
import com.intellij.database.extractors.DbExtractorsHelper
import com.intellij.database.run.actions.DumpSource
import com.intellij.database.settings.CsvSettings
import com.intellij.dataspell.impl.DataSpellIdeFacade
import com.intellij.dataspell.llm.DataSpellApiLlmFacade
import com.intellij.dataspell.llm.ExportFormat
import com.intellij.jupyter.py.actions.convert.JupyterNbConvertOperationException
import com.intellij.jupyter.py.actions.convert.JupyterPyScriptConverter
import com.intellij.jupyter.py.actions.convert.NbConvertExportFormats
import com.intellij.jupyter.py.actions.convert.NbConverterUtils
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.AttachmentFactory
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.scientific.tables.DSDataHookUp
import com.intellij.scientific.tables.dump.DSDataGridSource
import com.jetbrains.python.PythonFileType
import com.jetbrains.python.sdk.pythonSdk
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Used in place of DEFAULT_TIMEOUT only when the mapped format is webpdf.
 */
private const val PLAYWRIGHT_EXPORT_TIMEOUT_MINUTES = 1

private val LOG: Logger = fileLogger()

class DataSpellApiLlmFacadeImpl(private val project: Project) : DataSpellApiLlmFacade {
    override suspend fun convertJupyterToPython(
        directoryPath: Path,
        sourceFileName: String,
        targetFileName: String,
    ): VirtualFile? {
        val sourceFilePath = directoryPath.resolve(sourceFileName)
        // Returns null without touching the disk when the source lacks the notebook extension.
        if (!sourceFilePath.isJupyterNotebook()) return null
        // findFileByNioPath does not refresh the VFS, so a source the VFS does not yet know yields
        // null.
        val sourceVirtualFile = VirtualFileManager.getInstance().findFileByNioPath(sourceFilePath) ?: return null

        val targetFilePath = directoryPath.resolve(targetFileName)
        // The target extension is checked before any file is created, so a wrong name leaves the
        // disk unchanged.
        if (!targetFilePath.isPythonFile()) return null
        // An existing target is kept and passed to the converter as it is.
        if (!targetFilePath.exists()) {
            targetFilePath.createFile()
        }

        // A refreshing lookup is needed because the target may have just been created on disk
        // outside the VFS.
        val targetVirtualFile = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(targetFilePath) ?: return null
        JupyterPyScriptConverter.convertJupyterToPython(sourceVirtualFile, targetVirtualFile)
        return targetVirtualFile
    }

    // Mirrors convertJupyterToPython, with the source and target extension checks swapped.
    override suspend fun convertPythonToJupyter(
        directoryPath: Path,
        sourceFileName: String,
        targetFileName: String,
    ): VirtualFile? {
        val sourceFilePath = directoryPath.resolve(sourceFileName)
        if (!sourceFilePath.isPythonFile()) return null
        val sourceVirtualFile = VirtualFileManager.getInstance().findFileByNioPath(sourceFilePath) ?: return null

        val targetFilePath = directoryPath.resolve(targetFileName)
        if (!targetFilePath.isJupyterNotebook()) return null
        if (!targetFilePath.exists()) {
            targetFilePath.createFile()
        }

        val targetVirtualFile = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(targetFilePath) ?: return null
        JupyterPyScriptConverter.convertPythonToJupyter(sourceVirtualFile, targetVirtualFile)
        return targetVirtualFile
    }

    override fun getSelectedFiles(filter: ((VirtualFile) -> Boolean)?): List<VirtualFile> {
        // Uses the files of the project's selected editors; with a null filter every one of them
        // is returned.
        val openFiles = FileEditorManager.getInstance(project).selectedFiles
        return if (filter != null) {
            openFiles.filter(filter)
        } else {
            openFiles.toList()
        }
    }

    override fun getJupyterExportFormats(): List<ExportFormat> {
        // Ids come from SupportedNotebookFormats, so webpdf and the other removed ids are not
        // offered, although mapFormat still accepts pdf and qtpdf.
        return SupportedNotebookFormats.supportedNotebookFormatIds.map {
            ExportFormat(it, NbConvertExportFormats.getTitle(it))
        }
    }

    // Returns false for a wrong extension, a file unknown to the VFS, an unmapped format, a
    // missing project Python SDK or a logged failure; returns true once nbconvert has run.
    override suspend fun convertJupyterToFormat(directoryPath: Path, fileName: String, format: String): Boolean {
        val filePath = directoryPath.resolve(fileName)
        if (!filePath.isJupyterNotebook()) return false
        val virtualFile = VirtualFileManager.getInstance().findFileByNioPath(filePath) ?: return false

        // For example, pdf and qtpdf both map to webpdf, while asciidoc maps to null and ends the
        // call.
        val mappedFormat = SupportedNotebookFormats.mapFormat(format) ?: return false

        return try {
            // Unsaved editor changes are flushed first so the export reads the notebook as edited;
            // saving runs on the EDT inside a write-intent read action.
            withContext(Dispatchers.EDT) {
                writeIntentReadAction {
                    FileDocumentManager.getInstance().saveAllDocuments()
                }
            }

            // Checked after saving, so documents are saved even when no SDK is configured and the
            // call returns false.
            val sdk = project.pythonSdk ?: return false
            NbConverterUtils.ensureNbConvertInstalled(project, sdk)
            // Only webpdf needs Playwright, and only webpdf gets the one-minute timeout.
            if (mappedFormat == "webpdf") {
                NbConverterUtils.ensurePlaywrightInstalled(project, sdk)
            }

            // nbconvertArgs go with every format, including the Chromium download flag.
            NbConverterUtils.execNbConvertExportCode(
                project, virtualFile, mappedFormat,
                if (mappedFormat == "webpdf") PLAYWRIGHT_EXPORT_TIMEOUT_MINUTES.toDuration(DurationUnit.MINUTES) else NbConverterUtils.DEFAULT_TIMEOUT,
                nbconvertArgs
            )

            // Refreshes the notebook's folder asynchronously and recursively, so an output file
            // written outside the IDE appears in the VFS.
            virtualFile.parent?.let { VfsUtil.markDirtyAndRefresh(true, true, true, it) }

            true
        } catch (e: JupyterNbConvertOperationException) {
            // The converter's stderr and stdout are attached to the log entry for diagnosis.
            val context = AttachmentFactory.createContext("Error: ${e.output.stderr} \n\n\nOutput: ${e.output.stdout}")
            LOG.error("Failed to convert Jupyter notebook to $mappedFormat format", e, context)
            false
        } catch (e: Exception) {
            // Control-flow exceptions such as cancellation are rethrown rather than logged, so
            // cancelling the coroutine still propagates.
            if (Logger.shouldRethrow(e)) {
                throw e
            }
            LOG.error("Failed to convert Jupyter notebook to $mappedFormat format", e)
            false
        }
    }

    // Lists built-in extractors first, then the CSV-based ones from the current CSV settings, each
    // as id and simple name; duplicate ids are not removed.
    override fun getDataExportFormats(): List<ExportFormat> {
        val extractorFactories = ArrayList<DataExtractorFactory>()
        extractorFactories.addAll(DbExtractorsHelper.getBuiltInFactories())
        extractorFactories.addAll(DataExtractorFactories.getCsvFormats(CsvSettings.getSettings()))
        return extractorFactories.map {
            ExportFormat(it.id, it.simpleName)
        }
    }

    // Returns false when grid isn't a DataGrid or when the dialog rejects formatId; otherwise it
    // performs the dialog's OK action directly.
    override suspend fun exportData(grid: Any, formatId: String): Boolean {
        if (grid !is DataGrid) return false

        // A grid backed by a DSDataHookUp whose loader has a table data retriever exports through
        // DSDataGridSource; any other grid falls back to DumpSource.DataGridSource.
        val source = run {
            val dataHookUp = grid.dataHookup as? DSDataHookUp
            val dslDataLoader = dataHookUp?.loader?.tableDataRetrieverFromDataSource
            if (dslDataLoader != null) {
                DSDataGridSource(grid, dslDataLoader)
            } else {
                DumpSource.DataGridSource(grid)
            }
        }

        // The dialog is built and driven on the EDT because it is a Swing component.
        return withContext(Dispatchers.EDT) {
            val dialog = DataSpellDumpDataDialog(project, source, formatId)
            // The override is false when formatId names no extractor, because it compares the
            // selected factory's id with formatId.
            if (!dialog.isOKActionEnabled()) return@withContext false
            dialog.performOKAction()
            return@withContext true
        }
    }

    override fun setUpMiniCondaSdk() {
        service<DataSpellIdeFacade>().setUpMiniCondaSdkWithProgress(project)
    }

    companion object {
        /**
         * Flags passed on every export: permit a Chromium download and drop the input and output
         * prompts.
         */
        private val nbconvertArgs = arrayOf(
            "--allow-chromium-download",
            "--TemplateExporter.exclude_output_prompt=True",
            "--TemplateExporter.exclude_input_prompt=True"
        )

        /**
         * The extension comparison is exact, so a differently cased extension is rejected.
         */
        private fun Path.isJupyterNotebook() = extension == JupyterFileType.defaultExtension
        private fun Path.isPythonFile() = extension == PythonFileType.INSTANCE.defaultExtension
    }
}
