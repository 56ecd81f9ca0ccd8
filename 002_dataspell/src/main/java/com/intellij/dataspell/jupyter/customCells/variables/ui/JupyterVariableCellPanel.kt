package com.intellij.dataspell.jupyter.customCells.variables.ui

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellProvider
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterChangeListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.NotebookChanged
import com.intellij.notebooks.ui.SteadyUIPanel
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.InjectedDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.vfs.VirtualFileUtil
import java.awt.BorderLayout
import javax.swing.SwingUtilities
import javax.swing.plaf.PanelUI

/**
 * Panel that wraps a variable cell component and keeps it in sync with the metadata of the cell.
 */
class JupyterVariableCellPanel<T : Any>(
  private val editor: EditorImpl,
  private val cell: EditorCell,
  private val provider: JupyterVariableCellProvider.Typed<T>,
  private val component: JupyterVariableCellComponent<T>
) : SteadyUIPanel(object : PanelUI() {}), UiDataProvider {

  // True only while the panel pushes metadata into the component; changes reported in that time
  // are echoes and must not be written back.
  private var settingState = false

  private val notebook: JupyterNotebook = editor.getNotebookFileOrNull()!!.notebook

  /**
   * Metadata of the cell at its last (running or queued) execution
   */
  private var lastExecutedMetadata: T? = null

  /**
   * Property of whether execution required. Needs to be updated every time code in the editor is changed or the state
   * of the component.
   */
  private var requiresExecution = AtomicBooleanProperty(true)

  // The source is regenerated before the component is built, so the cell text matches the stored
  // metadata from the start.
  init {
    layout = BorderLayout()
    isOpaque = false

    setCellSource()

    // Goes through setState so the settingState guard is on while the component takes the initial
    // metadata; the second call sets it again without that guard.
    getMetadata()?.also {
      setState(it)
      component.setState(it)
    }

    // Details panel. Updates dynamically based on the state of a cell.
    val detailsPanel = component.build(requiresExecution).apply {
      isOpaque = false
    }
    add(detailsPanel, BorderLayout.CENTER)

    // Listeners are registered last, so the setup above does not trigger writes back to the
    // metadata.
    setupChangeListener()
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // Disable the editor data context for this component.
    sink.setNull(CommonDataKeys.EDITOR)
    sink.setNull(CommonDataKeys.HOST_EDITOR)
    sink.setNull(InjectedDataKeys.EDITOR)
  }

  /**
   * Sets the source of the cell to the generated code, or to a placeholder source if no code is generated.
   */
  private fun setCellSource() {
    val source = provider.generateCode(notebook.getCell(cell.interval.ordinal))
                 ?: VariablesJupyterCellsBundle.message("jupyter.custom.cell.variable.cell.source")
    notebook.getCell(cell.interval.ordinal).source = source
  }

  /**
   * Registers listeners that sync the component with notebook changes and write component changes back to the cell metadata.
   */
  private fun setupChangeListener() {
    // Only whole-notebook changes are handled, and only while the cell still exists. The work
    // moves to the Swing thread because it reads and updates UI state.
    val notebookListener = JupyterChangeListener { event ->
      if (event !is NotebookChanged) return@JupyterChangeListener
      getIntervalPointer() ?: return@JupyterChangeListener

      SwingUtilities.invokeLater {
        // Checked again because the cell may be removed before the deferred block runs.
        getIntervalPointer() ?: return@invokeLater

        // Only update the component if the metadata actually changed.
        val oldMetadata = component.getState()

        val newMetadata = getMetadataOrDefault()

        // Decide if execution is required

        when (cell.executionStatus.get().status) {
          // A queued or running cell counts as executed with the current metadata, so the info
          // label hides at once.
          ProgressStatus.RUNNING, ProgressStatus.QUEUED -> {
            // If the status is running, it means the cell will be executed. We should treat it as executed.
            lastExecutedMetadata = newMetadata
          }
          else -> {}
        }

        // Example: metadata edited after the last run differs from lastExecutedMetadata, so the
        // "updated" label shows until the cell is queued again.
        requiresExecution.set(lastExecutedMetadata != newMetadata)

        // An unchanged state skips regenerating the source and pushing state, which would
        // otherwise cause yet more change events.
        if (oldMetadata == newMetadata) return@invokeLater

        setCellSource()
        setState(newMetadata)
      }

    }
    // The cell is passed as the listener's disposable, so the listener goes away with it.
    notebook.listeners.changeListeners.addListener(notebookListener, cell)
    component.setStateListener {
      onMetadataChanged(it)
    }
  }

  private fun getIntervalPointer() = cell.intervalPointer.get()

  private fun getNotebookCell(): JupyterCell? = getIntervalPointer()?.run {
    notebook.getCell(ordinal)
  }

  // A missing cell falls back to the default metadata; the provider may return null for a cell
  // that exists.
  private fun getMetadata(): T? {
    val cell = getNotebookCell() ?: return provider.defaultMetadata
    return provider.getMetadata(cell)
  }

  private fun getMetadataOrDefault(): T {
    val cell = getNotebookCell() ?: return provider.defaultMetadata
    return provider.getMetadataOrDefault(cell)
  }

  // Does nothing if the cell is gone. Otherwise the write runs as a named undoable command grouped
  // by cell id.
  private fun setMetadata(metadata: T) {
    val cell = getNotebookCell() ?: return
    WriteCommandAction.runWriteCommandAction(
      editor.project,
      VariablesJupyterCellsBundle.message("command.name.change.variable.cell"),
      cell.id,
      {
        provider.setMetadata(cell, metadata)
        // The generated code follows the new metadata in the same command.
        setCellSource()
      },
      editor.getNotebookFileOrNull()?.file?.let {
        VirtualFileUtil.findPsiFile(it, editor.project ?: return)
      }
    )
  }

  private fun onMetadataChanged(newMetadata: T) {
    // Skips echoes from setState so external updates are not written back as user edits.
    if (settingState) {
      return
    }

    val oldMetadata = getMetadataOrDefault()
    // Writing only on a real difference avoids an empty undo step and a loop through the notebook
    // listener.
    if (oldMetadata == newMetadata) return

    setMetadata(newMetadata)
  }

  // Resetting the flag outside a finally block means an exception in component.setState leaves it
  // set, and later user edits are then dropped.
  private fun setState(metadata: T) {
    settingState = true
    component.setState(metadata)
    settingState = false
  }
}
