/*
 * Swing panel that keeps a variable cell's widget and its notebook cell metadata in step, in both
 * directions. On creation it replaces the cell source with the provider's code, loads metadata
 * into the widget, and registers a notebook change listener. Notebook changes go on the event
 * thread from metadata into the widget through setState. Widget edits go through the state
 * listener to onMetadataChanged and then to a write command that stores the metadata. The
 * settingState flag marks pushes into the widget, so notifications the widget raises during those
 * pushes are not written back.
 */
package com.intellij.dataspell.jupyter.customCells.variables.ui

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellProvider
import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterChangeListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.NotebookChanged
import com.intellij.notebooks.ui.SteadyUIPanel
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.InjectedDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.plaf.PanelUI

internal class JupyterVariableCellPanel<T>(
  private val editor: EditorImpl,
  private val cell: EditorCell,
  private val provider: JupyterVariableCellProvider.Typed<T>,
  private val component: JupyterVariableCellComponent<T>
) : SteadyUIPanel(object : PanelUI() {}), UiDataProvider {
  // The editor must belong to a notebook file, or the !! throws during construction.
  private val notebook: JupyterNotebook = getNotebookFileOrNull(editor)!!.notebook
  private var infoLabel: JLabel
  // Metadata seen while the cell was running or queued; the info label is shown whenever the
  // current metadata differs from it.
  private var lastExecutedMetadata: T? = null

  // True only while setState pushes metadata into the widget.
  private var settingState: Boolean = false

  init {
    layout = BorderLayout()
    isOpaque = false
    // The source becomes the provider's generated code, or the bundled default text when
    // generateCode returns null.
    setCellSource()

    // Must exist before createWrapperPanel, which adds it to the layout.
    infoLabel = createInfoLabel()

    // With null metadata the widget keeps its initial state; otherwise the metadata is pushed
    // through setState, which may open the settings popup, and then again directly.
    getMetadata()?.let {
      setState(it)
      component.setState(it)
    }

    val detailsPanel = component.build().apply {
      isOpaque = false
    }
    val wrapperPanel = createWrapperPanel(detailsPanel)
    add(wrapperPanel, BorderLayout.CENTER)

    setupChangeListener()
  }

  private fun createInfoLabel(): JLabel {
    val text = VariablesJupyterCellsBundle.message("variable.cell.cell.updated.info.label")
    val label = JBLabel(text, AllIcons.General.Information, SwingConstants.LEADING).apply {
      isOpaque = false
      foreground = UIUtil.getLabelForeground()
      border = JBUI.Borders.emptyRight(10)
    }
    return label
  }

  private fun createWrapperPanel(detailsPanel: JComponent): JPanel {
    val panel = JPanel(BorderLayout()).apply {
      isOpaque = false
      add(detailsPanel, BorderLayout.CENTER)
      // The info label column goes on the east side unless the built component is itself a
      // variable cell panel.
      if (detailsPanel !is JupyterVariableCellPanel<*>) {
        val infoLabelPanel = JPanel(BorderLayout()).apply {
          isOpaque = false
          add(infoLabel, BorderLayout.NORTH)
        }
        add(infoLabelPanel, BorderLayout.EAST)
      }
    }
    return panel
  }

  // Actions started inside this panel see no editor under any of these keys.
  override fun uiDataSnapshot(sink: DataSink) {
    sink.setNull(CommonDataKeys.EDITOR)
    sink.setNull(CommonDataKeys.HOST_EDITOR)
    sink.setNull(InjectedDataKeys.EDITOR)
  }

  private fun setCellSource() {
    val notebookCell = notebook.getCell(cell.interval.ordinal)
    val code = provider.generateCode(notebookCell)
      ?: VariablesJupyterCellsBundle.message("jupyter.custom.cell.variable.cell.source")
    notebookCell.source = code
  }

  private fun setupChangeListener() {
    // Only whole-notebook changes are handled, and only while the cell's interval pointer still
    // resolves.
    val listener = JupyterChangeListener { change ->
      if (change !is NotebookChanged) return@JupyterChangeListener
      getIntervalPointer() ?: return@JupyterChangeListener
      SwingUtilities.invokeLater {
        // The work runs later on the Swing thread, so the pointer is checked again because the
        // cell may be gone by then.
        getIntervalPointer() ?: return@invokeLater

        val old = component.getState()
        val new = getMetadataOrDefault()
        // While the cell is running or queued, the new metadata is recorded as the executed
        // metadata; in any other status that record is left unchanged.
        when (cell.executionStatus.get().status) {
          ProgressStatus.RUNNING, ProgressStatus.QUEUED -> lastExecutedMetadata = new
          else -> {}
        }
        // Example: an edit made after a run leaves lastExecutedMetadata at the value from the run,
        // so the label appears; queuing the cell again makes the two equal and hides it.
        infoLabel.isVisible = lastExecutedMetadata != new
        // Unchanged metadata stops here, so the source is not regenerated and no popup opens.
        if (old == new) return@invokeLater
        setCellSource()
        setState(new)
      }
    }
    notebook.listeners.changeListeners.addListener(listener, cell)
    // Edits made in the widget come back through onMetadataChanged.
    component.setStateListener { onMetadataChanged(it) }
  }

  private fun getIntervalPointer(): NotebookCellLines.Interval? {
    return cell.intervalPointer.get()
  }

  private fun getNotebookCell(): JupyterCell? {
    return getIntervalPointer()?.ordinal?.let { notebook.getCell(it) }
  }

  private fun getMetadata(): T? {
    // If the cell no longer resolves, this falls back to the provider's default metadata.
    val notebookCell = getNotebookCell() ?: return provider.getDefaultMetadata()
    return provider.getMetadata(notebookCell)
  }

  private fun getMetadataOrDefault(): T {
    val notebookCell = getNotebookCell() ?: return provider.getDefaultMetadata()
    return provider.getMetadataOrDefault(notebookCell)
  }

  private fun setMetadata(metadata: T) {
    val notebookCell = getNotebookCell() ?: return
    // The change runs as a named write command that uses the cell id as its command group.
    WriteCommandAction.runWriteCommandAction(
      editor.project, VariablesJupyterCellsBundle.message("command.name.change.variable.cell"),
      notebookCell.id, {
        provider.setMetadata(notebookCell, metadata)
      },
      getNotebookFileOrNull(editor)?.file?.let {
        // With no project, this non-local return leaves setMetadata while the arguments are still
        // being evaluated, so the command never runs.
        it.findPsiFile(editor.project ?: return)
      }
    )
  }

  private fun onMetadataChanged(metadata: T) {
    // Ignores notifications raised while setState is pushing metadata into the widget.
    if (settingState) return
    val oldMetadata = getMetadataOrDefault()
    // Metadata equal to what is stored is not written again, so no empty write command is created.
    if (oldMetadata == metadata) return
    setMetadata(metadata)
  }

  private fun setState(metadata: T) {
    settingState = true
    component.setState(metadata)
    settingState = false
    val notebookCell = getNotebookCell() ?: return
    // When the widget reports that this metadata needs settings, the provider's settings popup
    // opens for the cell, with both extra arguments null.
    if (component.requiresSettings(metadata)) {
      provider.showSettingsPopup(
        notebookCell,
        null,
        null
      )
    }
  }
}
