/*
 * Builds a transparent, left-aligned panel that holds one horizontal action toolbar for a notebook
 * cell, with a data-source combo box and a variable-name popup bound to that cell. The toolbar is
 * created while the fields are initialised, then styled and added in the init block. The panel's
 * size and background come from the given panel UI.
 */
package com.intellij.dataspell.jupyter.customCells.ui

import com.intellij.dataspell.jupyter.customCells.sql.metadata.JupyterSqlVariableName
import com.intellij.dataspell.jupyter.customCells.ui.actions.JupyterSqlDSComboBox
import com.intellij.jupyter.core.editor.utils.getJupyterCell
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputVariablePopup
import com.intellij.notebooks.ui.SteadyUIPanel
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Cursor
import java.awt.FlowLayout

class JupyterCellToolbarPanel(
  val editorCell: EditorCell,
  panelUI: JupyterCellToolbarPanelUI
) : SteadyUIPanel(panelUI) {
  private val editor: EditorImpl = editorCell.editor
  /**
   * Must stay below the editor field, because createToolbarActionGroup reads editor and Kotlin
   * runs property initialisers in declaration order.
   */
  private val toolbar: ActionToolbar = createToolbar()

  init {
    isOpaque = false
    layout = FlowLayout(FlowLayout.LEFT, 0, 0)

    toolbar.component.isOpaque = false
    toolbar.component.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
    toolbar.component.border = null
    // Actions in the toolbar take their data context from the editor's content component instead
    // of from the toolbar itself.
    toolbar.targetComponent = editor.contentComponent
    add(toolbar.component)
  }

  private fun createToolbarActionGroup(): ActionGroup {
    // With no Jupyter cell or no project, the group is empty and the toolbar shows no actions.
    val jupyterCell = editorCell.getJupyterCell() ?: return DefaultActionGroup()
    if (editor.project == null) return DefaultActionGroup()

    val actions = arrayOf<AnAction>(
      JupyterSqlDSComboBox(jupyterCell, editorCell.editor),
      JupyterDataInputVariablePopup(editor, JupyterSqlVariableName(jupyterCell), nameGenerator = JupyterSqlVariableName.nameGenerator)
    )
    return DefaultActionGroup(*actions)
  }

  private fun createToolbar(): ActionToolbar {
    val actionGroup = createToolbarActionGroup()
    return ActionManager.getInstance().createActionToolbar("EditorTab", actionGroup, true)
  }
}
