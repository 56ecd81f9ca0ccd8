package com.intellij.dataspell.impl.actions

import com.intellij.dataspell.charteditor.CHART_EDITOR_DATA
import com.intellij.dataspell.charteditor.CHART_EDITOR_VEGA_SPEC_JSON
import com.intellij.dataspell.charteditor.withVegaData
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.EmptyIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Action group that lists all opened Jupyter notebooks.
 * Each notebook is in the list, and if selected, adds a data retrieval cell that wraps the current file,
 * alongside a visualization cell built from the data and display info popped from the chart editor.
 */
class AddChartToExistingNotebookAction(internal val dataSourceFile: VirtualFile) :
  ActionGroup(DataSpellImplBundle.message("action.AddChartToExistingNotebookAction.text"), null, JupyterCoreIcons.JupyterProject), DumbAware {

  init {
    // Shown as a submenu of notebook entries instead of inlined into the parent menu.
    isPopup = true
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // Without a project or editor manager the group has no children.
    val project = e?.project ?: return ActionGroup.EMPTY_ARRAY

    val editorManager = FileEditorManager.getInstance(project) ?: return ActionGroup.EMPTY_ARRAY

    val allJupyterEditors = editorManager.allEditors.filterIsInstance<JupyterFileEditor>()

    val children = mutableListOf<AnAction>()

    val vegaSpec = CHART_EDITOR_VEGA_SPEC_JSON.getData(e.dataContext)
    val data = CHART_EDITOR_DATA.getData(e.dataContext)

    allJupyterEditors.forEach { jfe ->
      val vf = jfe.notebookFile
      val name = vf.nameWithoutExtension
      val icon = vf.fileType.icon ?: EmptyIcon.ICON_16
      children += object : DumbAwareAction(name, null, icon) {
        override fun actionPerformed(e: AnActionEvent) {
          // The click is ignored when the chart editor supplied no Vega spec; the spec and data
          // are read once when the menu is built, not on click.
          vegaSpec?.let { perform(vegaSpec, data, project, vf, editorManager) }
        }
      }
    }

    // The separator appears only when at least one notebook entry precedes the search entry.
    if (allJupyterEditors.isNotEmpty()) {
      children += Separator.create()
    }

    // The search entry is always present, so a notebook that is not open can still be picked.
    children += object : DumbAwareAction(DataSpellImplBundle.message("action.AddChartToExistingNotebookAction.search.text"), null, AllIcons.Actions.Search) {
      override fun actionPerformed(e: AnActionEvent) {
        chooseByName(e) { vf ->
          vegaSpec?.let { perform(vegaSpec, data, project, vf, editorManager) }
        }
      }
    }

    return children.toTypedArray()
  }

  private fun perform(vegaSpec: JsonObject,
                      data: List<Map<String, Any?>>?,
                      project: Project, vf: VirtualFile, editorManager: FileEditorManager) {
    // Without chart data nothing is added and no notebook is opened.
    data ?: return

    currentThreadCoroutineScope().launch {
      try {
        val vegaData = vegaSpec.withVegaData(data)

        addDataAndVizCells(project, vf, vegaData, dataSourceFile)

        // Cells are added off the EDT; only opening the editor is switched to the EDT, after the
        // cells are added.
        withContext(Dispatchers.EDT) {
          editorManager.openFile(vf, true, true)
        }
      }
      catch (e: Exception) {
        LOG.error("Failed to add data and visualization cells to notebook: ${vf.name}", e)
      }
    }
  }
}
