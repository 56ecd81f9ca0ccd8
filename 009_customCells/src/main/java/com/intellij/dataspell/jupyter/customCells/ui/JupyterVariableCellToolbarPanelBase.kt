/*
 * Base for variable-cell toolbar panels that keep a notebook cell's source and metadata in step
 * with a Swing form. The constructor runs a fixed sequence: subclass metadata setup, overwriting
 * the cell source, creating the info label, building the subclass form, wrapping it, optionally
 * focusing it, and listening for notebook changes. Later NotebookChanged events reach
 * onCellChanged on the Swing thread. By default, onCellChanged hides the info label once the cell
 * is queued.
 */
package com.intellij.dataspell.jupyter.customCells.ui

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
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
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.wm.IdeFocusManager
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
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookCellType

internal abstract class JupyterVariableCellToolbarPanelBase(
  protected val editor: EditorImpl,
  protected val cell: EditorCell,
  protected val cellType: NotebookCellType,
) : SteadyUIPanel(object : PanelUI() {}), UiDataProvider {
  protected val notebook: JupyterNotebook = editor.getNotebookFile().notebook

  // Assigned in the constructor before createWrapperPanel reads it; reading it any earlier throws,
  // because it is lateinit.
  protected lateinit var infoLabel: JLabel

  init {
    layout = BorderLayout()
    isOpaque = false

    // initializeMetadata, buildMainPanel and isNewVariableCell are overrides called from this
    // constructor, so they run before the subclass's own property initializers.
    initializeMetadata()
    setCellSource()

    infoLabel = createInfoLabel()
    val detailsPanel = buildMainPanel()
    val wrapperPanel = createWrapperPanel(detailsPanel)

    // Focus is requested later on the Swing thread, after this constructor has added the wrapper
    // to the panel.
    if (isNewVariableCell()) {
      SwingUtilities.invokeLater {
        IdeFocusManager.getInstance(editor.project).requestFocus(detailsPanel, true)
      }
    }

    add(wrapperPanel, BorderLayout.CENTER)

    setupChangeListener()
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink.setNull(CommonDataKeys.EDITOR)
    sink.setNull(CommonDataKeys.HOST_EDITOR)
    sink.setNull(InjectedDataKeys.EDITOR)
  }

  protected abstract fun initializeMetadata()

  protected abstract fun getMetadata(): Any?

  protected abstract fun isNewVariableCell(): Boolean

  protected abstract fun buildMainPanel(): JComponent

  protected fun createInfoLabel(): JLabel =
    JBLabel(
      JupyterCustomCellsBundle.message("variable.cell.cell.updated.info.label"),
      AllIcons.General.Information,
      SwingConstants.LEADING,
    ).apply {
      isOpaque = false
      foreground = UIUtil.getLabelForeground()
      border = JBUI.Borders.emptyRight(10)
    }.also { infoLabel = it }

  // This only hides the label; nothing here shows it again.
  protected fun disableInfoLabelIfCellQueued() {
    if (cell.executionStatus.get().status == ProgressStatus.QUEUED) {
      infoLabel.isVisible = false
    }
  }

  open fun onCellChanged() {
    disableInfoLabelIfCellQueued()
  }

  protected fun createWrapperPanel(detailsPanel: JComponent): JPanel = JPanel(BorderLayout()).apply {
    isOpaque = false
    add(detailsPanel, BorderLayout.CENTER)

    // A nested panel of this type already carries its own info label, so the label is added on the
    // east side only for other components.
    if (detailsPanel !is JupyterVariableCellToolbarPanelBase) {
      val infoLabelPanel = JPanel(BorderLayout()).apply {
        isOpaque = false
        add(infoLabel, BorderLayout.NORTH)
      }
      add(infoLabelPanel, BorderLayout.EAST)
    }
  }

  private fun setCellSource() {
    // This reads cell.interval directly rather than the pointer, so the cell must still be mapped
    // to an interval when the constructor runs.
    val notebookCell = notebook.getCell(cell.interval.ordinal)
    notebookCell.source = JupyterCustomCellsBundle.message("jupyter.custom.cell.variable.cell.source")
  }

  private fun setupChangeListener() {
    notebook.listeners.changeListeners.addListener(
      JupyterChangeListener { event ->
        if (event !is NotebookChanged || getIntervalPointer() == null) return@JupyterChangeListener
        SwingUtilities.invokeLater { onCellChanged() }
      }, cell)
  }

  // Null once the interval pointer no longer resolves.
  protected fun getNotebookCell(): JupyterCell? {
    val intervalPointer = getIntervalPointer()

    return intervalPointer?.let { interval ->
      this.notebook.getCell(interval.ordinal)
    }
  }

  protected fun getIntervalPointer(): NotebookCellLines.Interval? {
    return cell.intervalPointer.get()
  }
}
