package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.dataspell.charteditor.isFeatureEnabled
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellTypes
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadata
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChartEditorVisualizationCellAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    if (!isFeatureEnabled()) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    val editor = e.getData(CommonDataKeys.EDITOR)
    e.presentation.setEnabledAndVisible(editor != null && NotebookCellLines.hasSupport(editor))
    // Stays visible but disabled while an invocation is still running, so the button cannot start
    // a second one.
    e.presentation.isEnabled = e.presentation.isEnabled && !isRunning.get()
  }

  /**
   * Every exit path must reset isRunning, otherwise the action stays disabled for good; the async
   * branch resets it in finally.
   */
  override fun actionPerformed(e: AnActionEvent) {
    // prevent duplicate invocations while one is still running
    if (!isRunning.compareAndSet(false, true)) return
    // Determine selected notebook and active Jupyter editor
    val project = e.project
    if (project == null) {
      isRunning.set(false)
      return
    }

    val fileEditorManager = FileEditorManager.getInstance(project)
    val selectedEditor = fileEditorManager.selectedEditor
    val jupyterEditor = selectedEditor as? JupyterFileEditor
    if (jupyterEditor == null) {
      logger.warn("Selected editor is not a JupyterFileEditor; aborting Chart Editor action")
      isRunning.set(false)
      return
    }

    // Pick first selected cell interval and resolve corresponding JupyterCell
    val intervals = JupyterHelper.getSelectedIntervals(jupyterEditor.editor)
    val notebook = JupyterHelper.getJupyterNotebook(jupyterEditor.editor)
    // Only the first selected cell is used; a missing interval, notebook or cell yields null.
    val cell = intervals?.firstOrNull()?.ordinal?.let { notebook?.getCellOrNull(it) }

    // Check that first selected cell is a Visualization cell with metadata
    val isValid = cell != null && cell.getVisualizationMetadata() != null && cell.cellType == JupyterCustomCellTypes.VISUALIZATION
    if (isValid) {
      // Open the chart editor in a background coroutine
      val scope = e.getCoroutineScope()
      // Opening runs off the EDT; failures are only logged so the flag still clears.
      scope.launch(Dispatchers.Default) {
        try {
          openChartEditorForVisualizationCell(project, jupyterEditor.editor, cell)
        } catch (ex: Exception) {
          logger.warn("Failed to open chart editor", ex)
        } finally {
          isRunning.set(false)
        }
      }
    } else {
      logger.warn("No selected Jupyter cell with Visualization type")
      isRunning.set(false)
    }
  }

  /**
   * update reads editor data and the running flag on the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  /**
   * Shared by update and actionPerformed; true from a successful compareAndSet until the open
   * attempt ends.
   */
  private val isRunning = AtomicBoolean(false)
}
