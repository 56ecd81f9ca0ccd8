/*
 * Builds the toolbar shown above a Jupyter SQL cell, holding a data source picker and a variable
 * name popup. The action group is built once, while the panel's fields are set up, from the cell
 * and its notebook. The toolbar's actions take their data context from the editor's content
 * component. The panel is laid out left-aligned and transparent, so only the toolbar buttons draw.
 */
package com.intellij.dataspell.jupyter.customCells.sql.frontend.ui

import com.intellij.dataspell.jupyter.customCells.sql.common.metadata.JupyterSqlVariableName
import com.intellij.dataspell.jupyter.customCells.sql.frontend.ui.actions.JupyterSqlDSComboBox
import com.intellij.jupyter.core.editor.utils.getJupyterCell
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputVariablePopup
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.notebooks.ui.SteadyUIPanel
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.ui.JBUI

import java.awt.Cursor
import java.awt.FlowLayout

class JupyterCellToolbarPanel(val editorCell: EditorCell, panelUI: JupyterCellToolbarPanelUI) : SteadyUIPanel(panelUI) {
  /**
   * Must stay declared before toolbar, because createToolbarActionGroup reads editor while toolbar
   * is being initialized.
   */
  private val editor: EditorImpl = editorCell.editor
  /**
   * Created in the field initializer, so it already exists when the init block below configures
   * it.
   */
  private val toolbar = createToolbar()

  init {
    isOpaque = false
    layout = FlowLayout(FlowLayout.LEFT, 0, 0)

    toolbar.component.isOpaque = false
    toolbar.component.cursor = Cursor.getDefaultCursor()
    toolbar.component.border = JBUI.Borders.empty()
    // Actions resolve their data context, such as the project and editor, from the editor's
    // content area rather than from this panel.
    toolbar.setTargetComponent(editor.contentComponent)

    add(toolbar.component)
  }

  private fun createToolbarActionGroup(): ActionGroup {
    // With no Jupyter cell or notebook, the toolbar gets an empty group and shows no buttons.
    val jupyterCell = editorCell.jupyterCell ?: return DefaultActionGroup()
    val notebook = editor.getNotebookOrNull() ?: return DefaultActionGroup()

    return DefaultActionGroup(
        JupyterSqlDSComboBox(jupyterCell, editorCell.editor),
        JupyterDataInputVariablePopup(editor, JupyterSqlVariableName(notebook, jupyterCell), JupyterSqlVariableName.nameGenerator)
    )
  }

  private fun createToolbar(): ActionToolbar {
    // The last argument makes the toolbar horizontal.
    return ActionManager.getInstance().createActionToolbar(ActionPlaces.EDITOR_TAB, createToolbarActionGroup(), true)
  }
}
