/*
 * Toolbar inlay panel for a variable cell. It asks the toolbar support found for the cell type to
 * build its content, and shows an empty panel when the lookup yields nothing. Like the cell panel,
 * it hides editor data keys from actions.
 */
package com.intellij.dataspell.jupyter.customCells.variables.ui

import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellToolbarSupport
import com.intellij.notebooks.ui.SteadyUIPanel
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.InjectedDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.plaf.PanelUI
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterVariableCellToolbarInlayController(
  private val editor: EditorImpl,
  private val cell: EditorCell,
  private val cellType: JupyterCellType
) : SteadyUIPanel(object : PanelUI() {}), UiDataProvider {
  private var builtPanel: JComponent? = null

  init {
    layout = BorderLayout()
    isOpaque = false
    add(buildMainPanel(), BorderLayout.CENTER)
  }

  fun buildMainPanel(): JComponent {
    // The first built panel is cached, so later calls return the same component instead of
    // building a new one.
    builtPanel?.let {
      return it
    }
    val support = JupyterVariableCellToolbarSupport.forCellType(cellType)
    // A null result anywhere in this chain falls back to the empty panel.
    val panel = support?.createPanel(editor, cell) ?: DefaultUnsupportedPanel()
    builtPanel = panel
    return panel
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink.setNull(CommonDataKeys.EDITOR)
    sink.setNull(CommonDataKeys.HOST_EDITOR)
    sink.setNull(InjectedDataKeys.EDITOR)
  }

  // Holds only a blank label, so unsupported cell types show an empty toolbar.
  private class DefaultUnsupportedPanel : JPanel() {
    init {
      add(JLabel())
    }
  }
}
