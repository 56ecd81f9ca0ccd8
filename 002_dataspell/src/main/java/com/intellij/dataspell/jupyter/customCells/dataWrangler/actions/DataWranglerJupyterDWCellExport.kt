/*
 * An IDE action that turns a Data Wrangler session's executed transformations into generated code
 * and appends a new code cell at the end of the owning Jupyter notebook. The update method offers
 * the action only for sessions whose context is a named Jupyter Python notebook, and
 * actionPerformed launches the export on the EDT. exportCell gets the code from the session's
 * preview provider, then addDWCellAndNavigate inserts the cell inside a write command. It then
 * attaches metadata holding the code, variable names, serialised steps and column info, and moves
 * the caret near the new cell.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler.actions

import com.intellij.dataWrangler.DW_SESSION
import com.intellij.dataWrangler.DataWranglerSession
import com.intellij.dataWrangler.impl.action.setDataWranglerActionState
import com.intellij.dataWrangler.impl.fus.DataWranglerProviderCollector
import com.intellij.dataWrangler.jupyterPython.DataWranglerJupyterPyBundle.message
import com.intellij.dataWrangler.jupyterPython.engine.JupyterPyDataWranglerNotebookContext
import com.intellij.dataWrangler.jupyterPython.serialisation.SerializableTransformationStep
import com.intellij.dataWrangler.operations.TransformationStep
import com.intellij.dataspell.jupyter.customCells.dataWrangler.JupyterDataWranglerCellMetadata
import com.intellij.dataspell.jupyter.customCells.dataWrangler.JupyterTableInfo
import com.intellij.dataspell.jupyter.customCells.dataWrangler.setDataWranglerMetadata
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileEditorManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DataWranglerJupyterDWCellExport : AnAction() {
  override fun update(e: AnActionEvent) {
    super.update(e)
    // The action is hidden first, so each early return below leaves it unavailable; only the path
    // reaching setDataWranglerActionState can change that.
    e.presentation.isEnabledAndVisible = false
    val session = e.getData(DW_SESSION) ?: return
    if (session.context !is JupyterPyDataWranglerNotebookContext) {
      return
    }

    val name = (session.context as JupyterPyDataWranglerNotebookContext).notebookName ?: return
    setDataWranglerActionState(e)
    e.presentation.text = message("action.DataWrangler.Jupyter.Code.Export.text", name)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update only reads the data context and session fields, so it runs on a background thread.
    return ActionUpdateThread.BGT
  }


  override fun actionPerformed(e: AnActionEvent) {
    val session = e.getData(DW_SESSION) as? DataWranglerSession<JupyterPyDataWranglerNotebookContext>
    if (session?.context !is JupyterPyDataWranglerNotebookContext) return
    // Document edits and caret moves need the EDT, so the export runs there in the event's
    // coroutine scope.
    e.coroutineScope.launch(Dispatchers.EDT) {
      exportCell(session)
    }
  }

  private suspend fun exportCell(session: DataWranglerSession<JupyterPyDataWranglerNotebookContext>) {
    val pythonDataWranglerNotebookContext = session.context
    val stepsManager = session.transformationStepsManager
    val codePreviewProvider = session.codePreviewProvider ?: return
    // A missing preview provider or a null code result ends the export silently, with no cell and
    // no usage log.
    val code = codePreviewProvider.getTransformationCode(pythonDataWranglerNotebookContext, stepsManager.executedCommands) ?: return

    val dwSteps = stepsManager.transformationsList

    addDWCellAndNavigate(pythonDataWranglerNotebookContext, code, dwSteps)
    // This runs even when addDWCellAndNavigate returned early, because that method reports nothing
    // back.
    DataWranglerProviderCollector.logDWCodeExport(session.transformationStepsManager.executedCommands)
  }

  suspend fun addDWCellAndNavigate(
    context: JupyterPyDataWranglerNotebookContext,
    generatedCode: String,
    steps: List<TransformationStep<*, *>>,
  ) {
    // Blank code adds no cell.
    if (generatedCode.isBlank()) {
      return
    }

    val editor = context.editor ?: return
    val project = editor.project ?: return
    val notebook = editor.getNotebookOrNull() ?: return

    val document = editor.document
    val cellLines = NotebookCellLines.get(editor)

    val notebookCellLinesEditHelper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return

    val inputVariableName = context.generateInputVariableName()
    // The cell's length is reused below when placing the caret.
    val newCell = notebookCellLinesEditHelper.makeCell("", CellType.CODE, "data_wrangler")!!

    val columnTypes = context.columnTypes.map { it?.type }
    val tableInfo = JupyterTableInfo(columnTypes, context.columnNames)

    try {
      // Append the new cell after the last cell of the notebook
      val intervals = writeCommandAction(
        project,
        message("action.DataWrangler.Jupyter.Notebook.Export.text")
      ) {
        // Inserting at the ordinal after the last interval appends at the end; an empty interval
        // list makes last() throw, which the catch below handles.
        NotebookCellLinesDocumentUtils.insertCells(document, cellLines, newCell, cellLines.intervals.last().ordinal + 1, false)
      }

      for (interval in intervals) {
        val cell = notebook.getCell(interval.ordinal)
        // For example, an input name of df gives df_out.
        val outputVariableName = "${inputVariableName}_out"
        // The first transformation step is left out of the stored steps.
        val serializableSteps = steps.drop(1).map { step -> SerializableTransformationStep.createSerializableTransformationStep(step) }

        cell.setDataWranglerMetadata(JupyterDataWranglerCellMetadata(generatedCode, inputVariableName, outputVariableName, serializableSteps, tableInfo))
      }
      val lastInterval = intervals.lastOrNull()
      lastInterval?.let { it ->
        val lastCellLine = it.lines.last()
        FileEditorManager.getInstance(project).openFile(editor.virtualFile!!, true)

        // For example, a last line ending at offset 120 and an empty new cell put the caret at
        // 121.
        editor.caretModel.moveToOffset(document.getLineEndOffset(lastCellLine) + newCell.length + 1)
        editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
      }
    }
    catch (e: Exception) {
      // Any exception is logged without its cause, and the method returns normally, so exportCell
      // still logs the export.
      logger<DataWranglerJupyterDWCellExport>().warn("Failed to add cell to notebook")
      return
    }
  }
}
