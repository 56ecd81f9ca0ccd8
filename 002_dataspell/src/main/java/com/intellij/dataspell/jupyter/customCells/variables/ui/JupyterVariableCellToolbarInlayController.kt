/*
 * Hosts the toolbar content of a Jupyter variable cell inside a transparent BorderLayout panel. On
 * construction it asks the support found for the cell's type to build the real panel, or falls
 * back to a warning panel naming the type, and caches whichever it gets. As a data provider it
 * blanks the editor keys, so the data context seen from inside the toolbar holds no editor.
 */
package com.intellij.dataspell.jupyter.customCells.variables.ui

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellToolbarSupport
import com.intellij.icons.AllIcons
import com.intellij.notebooks.ui.SteadyUIPanel
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.InjectedDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.plaf.PanelUI

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterVariableCellToolbarInlayController(
  private val editor: EditorImpl,
  private val cell: EditorCell,
  private val cellType: JupyterCellType,
) : SteadyUIPanel(object : PanelUI() {}), UiDataProvider {
  // Set on the first buildMainPanel call; later calls return it, so the support's createPanel runs
  // at most once per controller.
  private var builtPanel: JComponent? = null

  init {
    layout = BorderLayout()
    isOpaque = false
    // Calling buildMainPanel here fills builtPanel before any outside caller can reach it.
    add(buildMainPanel(), BorderLayout.CENTER)
  }

  fun buildMainPanel(): JComponent {
    builtPanel?.let {
      return it
    }
    val support = JupyterVariableCellToolbarSupport.forCellType(cellType)
    // The fallback is used when no support is found for the cell type.
    val panel = support?.createPanel(editor, cell) ?: DefaultUnsupportedPanel(cellType)
    builtPanel = panel
    return panel
  }

  // Explicitly hides the editors from the data context of this panel
  override fun uiDataSnapshot(sink: DataSink) {
    sink.setNull(CommonDataKeys.EDITOR)
    sink.setNull(CommonDataKeys.HOST_EDITOR)
    sink.setNull(InjectedDataKeys.EDITOR)
  }

  // Stacks a warning title carrying the cell type name above a dimmed description.
  private class DefaultUnsupportedPanel(cellType: JupyterCellType) : JPanel() {
    init {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      isOpaque = false
      border = JBUI.Borders.empty(6, 8)

      // Each label gets LEFT_ALIGNMENT because a Y_AXIS BoxLayout offsets children whose
      // alignmentX values differ.
      add(JBLabel(
        VariablesJupyterCellsBundle.message("jupyter.custom.cell.unsupported.title", cellType.name),
        AllIcons.General.Warning,
        JBLabel.LEADING
      ).apply { alignmentX = LEFT_ALIGNMENT })

      add(JBLabel(VariablesJupyterCellsBundle.message("jupyter.custom.cell.unsupported.description")).apply {
        foreground = UIUtil.getLabelDisabledForeground()
        alignmentX = LEFT_ALIGNMENT
      })
    }
  }
}
