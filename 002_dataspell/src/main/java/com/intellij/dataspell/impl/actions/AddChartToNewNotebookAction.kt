/*
 * Builds a Jupyter notebook from a chart. The action takes the chart's Vega-Lite spec and row data
 * from the chart editor's data context and asks for a notebook name in the data file's folder. It
 * then creates the notebook from the internal template, opens it, and inserts a data-input code
 * cell and a visualization code cell. Both cells get metadata and are then executed. Insertion
 * happens in one EDT write command. Execution comes afterwards and finds the cells through the
 * interval pointers carried in CellPointers.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.dataspell.charteditor.CHART_EDITOR_DATA
import com.intellij.dataspell.charteditor.CHART_EDITOR_VEGA_SPEC_JSON
import com.intellij.dataspell.charteditor.usedColumns
import com.intellij.dataspell.charteditor.prettyPrint
import com.intellij.dataspell.charteditor.vegaLiteToChartData
import com.intellij.dataspell.charteditor.withVegaData
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellMetadata
import com.intellij.dataspell.jupyter.customCells.visualization.setVisualizationMetadata
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellMetadata
import com.intellij.jupyter.core.jupyter.data.input.setDataInputMetadata
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.tagsUpdated
import com.intellij.jupyter.py.actions.NewJupyterNotebookAction
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.progress.withCurrentThreadCoroutineScopeBlocking
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.InputValidatorEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Consumer
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Action bound to one data source file, whose folder receives the new notebook and whose name
 * seeds both the suggested notebook name and the cell variable name.
 */
internal class AddChartToNewNotebookAction(
  private val dataSourceFile: VirtualFile
) : DumbAwareAction(DataSpellImplBundle.message("action.AddChartToNewNotebookAction.text")) {

  private companion object {
    /**
     * Used for the extension lookup, the dialog kind and, through the dialog, the creator's
     * template lookup.
     */
    const val TEMPLATE_NAME = "Jupyter Notebook"
  }

  /**
   * Update checks run on a background thread; the action does no EDT-only work in update.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    LOG.info("actionPerformed: source='${dataSourceFile.path}'")

    // If the spec, the data or the folder is missing, no dialog appears and the only trace is a
    // log entry.
    val vegaSpecJson = extractVegaSpecJson(e) ?: return
    val data = extractChartData(e) ?: return
    val psiDirectory = findPsiDirectory(project) ?: return

    showCreateNotebookDialog(project, psiDirectory, vegaSpecJson, data)
  }

  private fun extractVegaSpecJson(e: AnActionEvent): JsonObject? {
    val dataContext = e.dataContext
    val vegaSpecJson = CHART_EDITOR_VEGA_SPEC_JSON.getData(dataContext)

    if (vegaSpecJson == null) {
      LOG.warn("CHART_EDITOR_VEGA_SPEC_JSON is null; visualization cell will not be created")
    }

    return vegaSpecJson
  }

  private fun extractChartData(e: AnActionEvent): Any? {
    val dataContext = e.dataContext
    val data = CHART_EDITOR_DATA.getData(dataContext)

    if (data == null) {
      LOG.warn("CHART_EDITOR_DATA is null; visualization cell will not be created")
    }

    return data
  }

  private fun findPsiDirectory(project: Project): PsiDirectory? {
    val parentDir = dataSourceFile.parent

    if (parentDir == null) {
      LOG.error("Could not find parent directory for ${dataSourceFile.path}")
      return null
    }

    // PSI lookups require a read action, since actionPerformed is not guaranteed to hold one.
    val psiDirectory = runReadAction {
      PsiManager.getInstance(project).findDirectory(parentDir)
    }

    if (psiDirectory == null) {
      LOG.error("Could not find PsiDirectory for ${parentDir.path}")
    }

    return psiDirectory
  }

  private fun showCreateNotebookDialog(
    project: Project,
    psiDirectory: PsiDirectory,
    vegaSpecJson: JsonObject,
    data: Any
  ) {
    val nameWithoutExtension = dataSourceFile.nameWithoutExtension
    val suggestedName = suggestNotebookName(nameWithoutExtension)
    // The template's extension is used only by the validator, to predict the final file name when
    // checking for collisions.
    val extension = FileTemplateManager.getInstance(project).getInternalTemplate(TEMPLATE_NAME).extension

    val builder = createDialogBuilder(project, suggestedName)
    builder.setValidator(createInputValidator(psiDirectory, extension))
    builder.show(
      JupyterBundle.message("Jupyter.action.create.notebook.dialog.title"),
      null,
      createFileCreator(project, psiDirectory),
      createFileConsumer(project, vegaSpecJson, data)
    )
  }

  private fun createDialogBuilder(project: Project, suggestedName: String) =
    CreateFileFromTemplateDialog.createDialog(project)
      .setTitle(JupyterBundle.message("Jupyter.action.create.notebook.dialog.title"))
      .setDefaultText(suggestedName)
      .addKind(JupyterBundle.message("Jupyter.action.create.notebook.dialog.kind"), JupyterFileType.icon, TEMPLATE_NAME, null)

  private fun createInputValidator(psiDirectory: PsiDirectory, extension: String): InputValidatorEx {
    return object : InputValidator, InputValidatorEx {
      /**
       * Blank input disables OK, while canClose also rejects a name whose file already exists in
       * the target folder.
       */
      override fun checkInput(inputString: String): Boolean = inputString.isNotBlank()

      override fun canClose(inputString: String): Boolean = getErrorText(inputString) == null

      override fun getErrorText(inputString: String): String? {
        if (inputString.isBlank()) {
          return DataSpellImplBundle.message("error.name.empty")
        }

        // For example, "sales" with extension "ipynb" becomes "sales.ipynb", and "Sales.IPYNB" is
        // kept unchanged because the check ignores case.
        val fileName = inputString.withExtension(extension)
        val fileExists = runReadAction { psiDirectory.findFile(fileName) != null }

        return if (fileExists) {
          DataSpellImplBundle.message("error.file.already.exists", fileName)
        }
        else {
          null
        }
      }
    }
  }

  private fun createFileCreator(
    project: Project,
    psiDirectory: PsiDirectory
  ): CreateFileFromTemplateDialog.FileCreator<PsiFile> {
    return object : CreateFileFromTemplateDialog.FileCreator<PsiFile> {
      /**
       * Creation runs inside a write action, as startInWriteAction returns true, with template
       * values built for the target directory.
       */
      override fun createFile(name: String, templateName: String): PsiFile? {
        val template = FileTemplateManager.getInstance(project).getInternalTemplate(templateName)
        val templateValues = NewJupyterNotebookAction.createTemplateValues(psiDirectory)
        return CreateFileFromTemplateAction.createFileFromTemplate(name, template, psiDirectory, null, true, emptyMap(), templateValues)
      }

      override fun getActionName(name: String, templateName: String): String {
        return JupyterBundle.message("Jupyter.action.create.notebook.name", templateName)
      }

      override fun startInWriteAction(): Boolean = true
    }
  }

  private fun createFileConsumer(
    project: Project,
    vegaSpecJson: JsonObject,
    data: Any
  ): Consumer<PsiFile> {
    // Runs after the dialog has created the file. It treats the chart data as a list of row maps,
    // embeds it into the spec, and then fills the notebook in a coroutine.
    return Consumer { createdPsiFile ->
      val createdNotebook = createdPsiFile.virtualFile
      LOG.info("Created notebook: ${createdNotebook.name}")

      withCurrentThreadCoroutineScopeBlocking {
        currentThreadCoroutineScope().launch {
          @Suppress("UNCHECKED_CAST")
          val chartData = data as List<Map<String, Any?>>
          val vegaSpecWithData = vegaSpecJson.withVegaData(chartData)
          addDataAndVizCells(project, createdNotebook!!, vegaSpecWithData, dataSourceFile)
        }
      }
    }
  }

  private fun suggestNotebookName(base: String): String {
    // Collapses each whitespace run to one underscore, so "Q1 sales  data" becomes
    // "Q1_sales_data".
    return base.replace(Regex("\\s+"), "_")
  }

  private fun String.withExtension(extension: String): String =
    if (endsWith(".$extension", ignoreCase = true)) this else "$this.$extension"
}

/**
 * Main entry point: adds two cells to the notebook and runs them.
 *
 * Cell 1: Loads data from source file
 * Cell 2: Creates visualization from Vega-Lite JSON
 */
suspend fun addDataAndVizCells(
  project: Project,
  notebookFile: VirtualFile,
  vegaSpecJsonWithData: JsonObject,
  dataSourceFile: VirtualFile?,
) {
  // Each failed lookup below logs and returns before the document is touched, so the notebook
  // stays as created.
  val jupyterFileEditor = openNotebookEditor(project, notebookFile) ?: return
  val editor = jupyterFileEditor.editor as? EditorImpl ?: run {
    LOG.error("Editor is not EditorImpl")
    return
  }

  val notebook = JupyterHelper.getJupyterNotebook(editor) ?: run {
    LOG.error("Notebook model not available")
    return
  }

  // The edit helper is looked up on the EDT, where editor state is read.
  val cellHelper = withContext(Dispatchers.EDT) {
    NotebookCellLinesEditHelper.getOrNull(editor)
  } ?: run {
    LOG.error("Could not get NotebookCellLinesEditHelper")
    return
  }

  // Both cell texts are built from empty content before any edit, so a failure here leaves the
  // notebook unchanged.
  val dataInputCellText = createCellText(cellHelper, "data_input") ?: return
  val vizCellText = createCellText(cellHelper, "visualization") ?: return

  val cellPointers = insertCellsAndSetMetadata(
    project, editor, notebook, jupyterFileEditor,
    dataInputCellText, vizCellText, vegaSpecJsonWithData, dataSourceFile
  )

  // Runs only after the write command has finished, so execution sees the inserted cells and their
  // metadata.
  executeCells(project, jupyterFileEditor, cellPointers)
  LOG.info("Completed adding data + visualization cells")
}

private suspend fun openNotebookEditor(project: Project, notebookFile: VirtualFile): JupyterFileEditor? {
  val fileEditor = withContext(Dispatchers.EDT) {
    val fileEditorManager = FileEditorManager.getInstance(project)
    // Reuses an editor already open for the file, otherwise opens it with focus and takes the
    // first editor returned.
    fileEditorManager.getSelectedEditor(notebookFile) as? JupyterFileEditor
      ?: fileEditorManager.openFile(notebookFile, true).firstOrNull() as? JupyterFileEditor
  }
  return fileEditor ?: run {
    LOG.error("Could not get JupyterFileEditor for ${notebookFile.name}")
    null
  }
}

private fun createCellText(cellHelper: NotebookCellLinesEditHelper, cellToken: String): String? {
  return cellHelper.makeCell("", CellType.CODE, cellToken) ?: run {
    LOG.error("Failed to create cell text for token: $cellToken")
    null
  }
}

private suspend fun insertCellsAndSetMetadata(
  project: Project,
  editor: EditorImpl,
  notebook: JupyterNotebook,
  jupyterFileEditor: JupyterFileEditor,
  dataInputCellText: String,
  vizCellText: String,
  vegaSpecJsonWithData: JsonObject,
  dataSourceFile: VirtualFile?,
): CellPointers {
  // Filled inside the write command; both stay null if insertion fails, which later makes
  // executeCells skip running.
  var dataPtr: NotebookIntervalPointer? = null
  var vizPtr: NotebookIntervalPointer? = null

  withContext(Dispatchers.EDT) {
    // All edits, including metadata, form one undoable command.
    writeCommandAction(project, DataSpellImplBundle.message("action.AddChartToNewNotebookAction.undo")) {
      val cellLines = NotebookCellLines.get(editor)
      val document = editor.document

      // Joined by a newline so the insertion yields the data cell first and the visualization cell
      // second.
      val combinedText = "$dataInputCellText\n$vizCellText"
      val insertResult = insertCells(editor, cellLines, document, combinedText) ?: return@writeCommandAction
      val (isNewNotebookFlow, intervals) = insertResult

      val dataInterval = intervals[0]
      val vizInterval = intervals[1]

      LOG.info("Inserted DATA_INPUT at ordinal=${dataInterval.ordinal}, VISUALIZATION at ordinal=${vizInterval.ordinal}")

      val ptrFactory = NotebookIntervalPointerFactory.getOrNull(editor)
      // Pointers keep tracking the cells across later edits, whereas ordinals shift when cells are
      // added above.
      dataPtr = ptrFactory?.getForOrdinalIfExists(dataInterval.ordinal)
      vizPtr = ptrFactory?.getForOrdinalIfExists(vizInterval.ordinal)

      setMetadataForCells(
        project, notebook, jupyterFileEditor,
        dataInterval.ordinal, vizInterval.ordinal,
        vegaSpecJsonWithData, dataSourceFile, vizPtr
      )

      // Selecting the visualization cell happens only when the blank starter cell was replaced,
      // not when cells were appended to existing content.
      if (isNewNotebookFlow) {
        configureCellSelection(editor, vizInterval)
      }

      editor.setMode(NotebookEditorMode.COMMAND)
      // Scrolls to the last line of the visualization cell, the last interval inserted.
      NotebookCellLinesEditorUtils.scrollTo(editor, intervals.last().lines.last(), ScrollType.CENTER)
    }
  }

  return CellPointers(dataPtr, vizPtr)
}

private fun insertCells(
  editor: EditorImpl,
  cellLines: NotebookCellLines,
  document: Document,
  combinedText: String,
): Pair<Boolean, List<NotebookCellLines.Interval>>? {
  val result = NotebookCellLinesEditorUtils.withIgnoreStandardEditorPositionKeeper(editor) {
    // A fresh notebook with one blank cell gets that cell replaced. Any other notebook gets the
    // cells appended at index intervals.size, after its last cell.
    val singleCell = cellLines.intervals.singleOrNull()
    if (singleCell != null && singleCell.getContentText(document).isBlank()) {
      true to NotebookCellLinesDocumentUtils.replaceCell(document, cellLines, singleCell, combinedText)
    } else {
      false to NotebookCellLinesDocumentUtils.insertCells(document, cellLines, combinedText, cellLines.intervals.size, false)
    }
  }

  // Anything under two intervals means the pair was not formed, so the caller stops before reading
  // intervals[0] and intervals[1].
  if (result.second.size < 2) {
    LOG.error("Failed to add data+viz cells, got ${result.second.size} cells")
    return null
  }
  return result
}

private fun setMetadataForCells(
  project: Project,
  notebook: JupyterNotebook,
  jupyterFileEditor: JupyterFileEditor,
  dataOrdinal: Int,
  vizOrdinal: Int,
  vegaSpecJsonWithData: JsonObject,
  dataSourceFile: VirtualFile?,
  vizPtr: NotebookIntervalPointer?,
) {
  // Any exception is only logged, so the cells remain inserted and may still be executed, possibly
  // with partial metadata.
  try {
    // Both cells share this name, linking the chart to the variable the data cell defines.
    val varName = defaultVarName(dataSourceFile?.nameWithoutExtension ?: "")

    val dataCell = notebook.getCell(dataOrdinal)
    val sourcePath: Path? = dataSourceFile?.let { Path.of(it.path) }
    // Prefers the backing Jupyter file's NIO path, falling back to the editor's notebook file
    // path.
    val notebookPath = JupyterHelper.getJupyterFile(jupyterFileEditor.editor)?.file?.toNioPath()
                       ?: Path.of(jupyterFileEditor.notebookFile.path)
    dataCell.setDataInputMetadata(
      JupyterDataInputCellMetadata.create(sourcePath, varName, project, notebookPath)
    )
    LOG.info("Set DATA_INPUT metadata (var='$varName')")

    val vegaJsonString = prettyPrint(vegaSpecJsonWithData)
    val vizCell = notebook.getCell(vizOrdinal)
    // Chart type and used columns are recovered by parsing the printed spec back, not taken from
    // the JSON object directly.
    val chartData = vegaLiteToChartData(vegaJsonString)
    vizCell.setVisualizationMetadata(
      VisualizationCellMetadata(
        vegaSpec = vegaJsonString,
        variableName = varName,
        plotName = chartData.entity.chartType.name,
        columnsNames = chartData.usedColumns
      )
    )
    LOG.info("Set Visualization metadata (variable='$varName')")

    // Tag listeners are notified only when a pointer for the visualization cell exists.
    if (vizPtr != null) {
      notebook.tagsUpdated(vizPtr)
    }
  } catch (e: Exception) {
    LOG.error("Failed to set metadata for inserted cells", e)
  }
}

private fun configureCellSelection(editor: EditorImpl, vizInterval: NotebookCellLines.Interval) {
  editor.cellSelectionModel?.apply {
    selectSingleCell(vizInterval)
    removeSecondarySelections()
  }
  // Clears any text selection left from the insertion, so only the cell selection remains.
  editor.selectionModel.removeSelection()
}

private suspend fun executeCells(
  project: Project,
  jupyterFileEditor: JupyterFileEditor,
  cellPointers: CellPointers,
) {
  withContext(Dispatchers.EDT) {
    try {
      val dataPtr = cellPointers.dataPtr
      // Without the data cell pointer nothing runs, even if the visualization pointer exists,
      // since the chart depends on the data variable.
      if (dataPtr == null) {
        LOG.warn("Data cell pointer is null; skipping execution")
        return@withContext
      }

      val notebookFile = JupyterHelper.getJupyterFile(jupyterFileEditor.editor) ?: run {
        LOG.warn("Notebook file is not backed; skipping execution")
        return@withContext
      }
      // The data cell comes first, so its variable exists before the visualization runs. A null
      // visualization pointer is simply dropped.
      val cellPointersToExecute = listOfNotNull(dataPtr, cellPointers.vizPtr)
      JupyterExecutionManager.getInstanceOrCreate(project, notebookFile).runCells(cellPointersToExecute)
    } catch (e: Exception) {
      LOG.error("Failed to execute data cell", e)
    }
  }
}

private val LOG = fileLogger()

/**
 * Lowercases, maps every non [a-z0-9_] character to "_", collapses runs and trims underscores. An
 * empty result becomes "data" and a leading digit gets a "data_" prefix, so "9 Sales-Data" gives
 * "data_9_sales_data" and "--" gives "data".
 */
private fun defaultVarName(original: String): String {
  var name = original.lowercase()
  name = name.replace(Regex("[^a-z0-9_]"), "_")
  name = name.replace(Regex("_+"), "_")
  name = name.trim('_')
  return name.ifEmpty { "data" }.let { if (it.first().isDigit()) "data_$it" else it }
}
