/*
 * Builds a submenu whose entries are the Jupyter notebooks open in editors, plus a search entry,
 * as targets for a chart. getChildren reads the Vega spec and the chart data from the event's data
 * context once, and each child action captures them. Picking a target calls perform, which merges
 * the data into the spec, adds cells through addDataAndVizCells with dataSourceFile, and then
 * opens the notebook on the EDT. The search entry goes through chooseByName, which puts a file
 * chooser limited to the Jupyter file type inside a dialog and passes the picked file back.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.dataspell.charteditor.CHART_EDITOR_DATA
import com.intellij.dataspell.charteditor.CHART_EDITOR_VEGA_SPEC_JSON
import com.intellij.dataspell.charteditor.withVegaData
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.icons.AllIcons
import com.intellij.ide.util.gotoByName.ChooseByNamePanel
import com.intellij.ide.util.gotoByName.ChooseByNamePopupComponent
import com.intellij.ide.util.gotoByName.FileTypeRef
import com.intellij.ide.util.gotoByName.GotoFileModel
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.util.ui.EmptyIcon
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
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
    // Makes the group show as a nested submenu instead of placing its children inline in the
    // parent menu.
    isPopup = true
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // getChildren only reads the editor manager and the data context, so the menu can be built off
    // the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val project = e?.project ?: return ActionGroup.EMPTY_ARRAY

    val editorManager = FileEditorManager.getInstance(project) ?: return ActionGroup.EMPTY_ARRAY

    val allJupyterEditors = editorManager.allEditors.filterIsInstance<JupyterFileEditor>()

    val children = mutableListOf<AnAction>()

    // These values are read while this event's context is current; the child actions use the
    // captured copies, not the context of their own click.
    val vegaSpec = CHART_EDITOR_VEGA_SPEC_JSON.getData(e.dataContext)
    val data = CHART_EDITOR_DATA.getData(e.dataContext)

    allJupyterEditors.forEach { jfe ->
      val vf = jfe.notebookFile
      val name = vf.nameWithoutExtension
      val icon = vf.fileType.icon ?: EmptyIcon.ICON_16
      children += object : DumbAwareAction(name, null, icon) {
        override fun actionPerformed(e: AnActionEvent) {
          // With no spec from the chart editor, choosing the entry does nothing.
          vegaSpec?.let { perform(vegaSpec, data, project, vf, editorManager) }
        }
      }
    }

    // The separator is added only when notebook entries come before it, so the search entry never
    // sits under an empty divider.
    if (allJupyterEditors.isNotEmpty()) {
      children += Separator.create()
    }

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
    // Without chart data no cells are added and no notebook is opened, and the user is not told.
    data ?: return

    currentThreadCoroutineScope().launch {
      // Any exception from building the spec or adding the cells is logged, and the notebook is
      // then not opened.
      try {
        val vegaData = vegaSpec.withVegaData(data)

        addDataAndVizCells(project, vf, vegaData, dataSourceFile)

        // Opening the editor has to run on the EDT, and it happens only after the cells have been
        // added.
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

private val LOG = fileLogger()

private fun chooseByName(e: AnActionEvent, onOk: (VirtualFile) -> Unit) {
  val project = e.project ?: return
  val model = object : GotoFileModel(project) {
    override fun getPromptText(): String = DataSpellImplBundle.message("action.AddChartToExistingNotebookAction.search.prompt")
  }
  // Limits the search results to files of the Jupyter notebook type.
  model.setFilterItems(listOf(FileTypeRef.forFileType(JupyterFileType.INSTANCE)))

  // This holder goes to the dialog as its center panel, and the chooser's own panel is placed in
  // it later, in initUI.
  val dummyPanel = JPanel(BorderLayout())
  // Declared before the chooser because the chooser's close override refers to the dialog, which
  // is assigned only afterwards.
  var dialog: DialogWrapper? = null
  val chooser = object : ChooseByNamePanel(project, model, "", false, null) {
    override fun close(isOk: Boolean) {
      super.close(isOk)
      if (isOk) {
        // Only the first chosen element is used, and only a PsiFile or PsiFileSystemItem gives a
        // file to onOk.
        val element = chosenElements.firstOrNull()
        val file: VirtualFile? = if (element is PsiFile) element.virtualFile
        else if (element is PsiFileSystemItem) element.virtualFile else null
        if (file != null) onOk(file)
      }
      // Closing the chooser also closes the dialog, using the matching OK or cancel exit code.
      dialog?.close(if (isOk) DialogWrapper.OK_EXIT_CODE else DialogWrapper.CANCEL_EXIT_CODE)
    }

    override fun initUI(callback: Callback, modalityState: ModalityState, allowMultipleSelection: Boolean) {
      super.initUI(callback, modalityState, allowMultipleSelection)
      dummyPanel.add(this.panel, BorderLayout.CENTER)
    }

    // Stops the chooser from showing its own popup text field, so it stays inside the dialog.
    override fun showTextFieldPanel() = Unit
  }
  dialog = object : DialogWrapper(project, true) {
    init {
      title = DataSpellImplBundle.message("action.AddChartToExistingNotebookAction.search.dialog.title")
      init()
      rootPane.minimumSize = JBUI.size(500, 400)
      // Ties the chooser's lifetime to the dialog, so disposing the dialog disposes the chooser.
      Disposer.register(this.disposable, chooser)
    }

    override fun createCenterPanel(): JComponent = dummyPanel

    override fun getPreferredFocusedComponent(): JComponent = chooser.preferredFocusedComponent

    // The key under which the platform saves the dialog's size and position.
    override fun getDimensionServiceKey(): String = "com.intellij.dataspell.impl.actions.AddChartToExistingNotebookAction.ChooseNotebookDialog"
  }

  // Runs after the dialog is shown, with the modality of the dialog that holds dummyPanel, so the
  // chooser is built inside that dialog.
  SwingUtilities.invokeLater {
    chooser.invoke(object : ChooseByNamePopupComponent.Callback() {
      // Both callbacks are empty because the close override handles the selection.
      override fun elementChosen(element: Any) { }
      override fun onClose() { }
    }, ModalityState.stateForComponent(dummyPanel), false)
  }
  dialog?.show()
}
