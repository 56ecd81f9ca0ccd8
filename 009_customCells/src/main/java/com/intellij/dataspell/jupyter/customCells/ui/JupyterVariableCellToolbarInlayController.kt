/*
 * Builds the toolbar panel for a variable cell by picking a provider object from the cell type and
 * delegating to it. Construction first lets the provider initialize the notebook cell's metadata,
 * then builds the provider's panel once and caches it. Types without a provider get an empty
 * placeholder instead.
 */
package com.intellij.dataspell.jupyter.customCells.ui

import com.intellij.dataspell.jupyter.customCells.variable.checkbox.utils.JupyterVariableCellCheckboxProvider
import com.intellij.dataspell.jupyter.customCells.variable.dropdown.utils.JupyterVariableCellDropdownProvider
import com.intellij.dataspell.jupyter.customCells.variable.number.utils.JupyterVariableCellNumberProvider
import com.intellij.dataspell.jupyter.customCells.variable.text.utils.JupyterVariableCellTextProvider
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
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
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterVariableCellToolbarInlayController(
  private val editor: EditorImpl,
  private val cell: EditorCell,
  private val cellType: NotebookCellType,
) : SteadyUIPanel(object : PanelUI() {}), UiDataProvider {

  // Set by resolveProvider; it stays null for unsupported cell types, so those are re-checked on
  // each call.
  private var provider: JupyterVariableCellToolbarSupport? = null

  private var builtPanel: JComponent? = null

  init {
    layout = BorderLayout()
    isOpaque = false

    // Metadata is initialized before the panel is built, so the provider's panel is created only
    // after its metadata step has run.
    initializeMetadata()
    add(buildMainPanel(), BorderLayout.CENTER)
  }

  fun initializeMetadata() {
    getNotebookCell()?.let { notebookCell ->
      resolveProvider()?.initializeMetadata(notebookCell)
    }
  }

  // Returns the cached panel if there is one; otherwise it builds a panel and stores it, so
  // repeated calls return the same component.
  fun buildMainPanel(): JComponent =
    builtPanel ?: (resolveProvider()?.createPanel(editor, cell) ?: DefaultUnsupportedPanel())
      .also { builtPanel = it }

  private fun resolveProvider(): JupyterVariableCellToolbarSupport? {
    if (provider == null) {
      provider = when (cellType) {
        JupyterCellType.CHECKBOX -> JupyterVariableCellCheckboxProvider
        JupyterCellType.DROPDOWN -> JupyterVariableCellDropdownProvider
        JupyterCellType.NUMBER_FIELD -> JupyterVariableCellNumberProvider
        JupyterCellType.TEXT_FIELD -> JupyterVariableCellTextProvider
        else -> null
      }
    }

    return provider
  }

  // Returns null once the editor cell's interval pointer no longer resolves; otherwise it looks up
  // the notebook cell by the interval's ordinal.
  private fun getNotebookCell(): JupyterCell? {
    return cell.intervalPointer.get()?.let { interval ->
      editor.getNotebookFile().notebook.getCell(interval.ordinal)
    }
  }

  // Actions that ask this panel's data context for an editor get null for all three editor keys.
  override fun uiDataSnapshot(sink: DataSink) {
    sink.setNull(CommonDataKeys.EDITOR)
    sink.setNull(CommonDataKeys.HOST_EDITOR)
    sink.setNull(InjectedDataKeys.EDITOR)
  }

  // Placeholder for cell types with no provider: a panel holding only an empty label.
  private class DefaultUnsupportedPanel : JPanel() {
    init {
      add(JLabel())
    }
  }
}
