/*
 * Provides a toolbar action that shows and changes which database data source a Jupyter SQL cell
 * uses. The selection is stored by name in the cell's SQL metadata. update reads that name back to
 * choose the button's text and icon. Clicking the button opens a popup listing a "none" entry, one
 * entry per data source in the project, and a manage entry. Choosing an entry writes a copy of the
 * metadata with the new name and then notifies the notebook that it changed.
 */
package com.intellij.dataspell.jupyter.customCells.sql.frontend.ui.actions

import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.view.ui.DataSourceManagerDialog
import com.intellij.dataspell.jupyter.customCells.sql.common.metadata.getSqlMetadata
import com.intellij.dataspell.jupyter.customCells.sql.common.metadata.getSqlMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.sql.common.metadata.setSqlMetadata
import com.intellij.dataspell.jupyter.customCells.sql.frontend.SqlFrontendJupyterCellBundle
import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.ui.JBFont

import icons.DatabaseIcons

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingConstants

class JupyterSqlDSComboBox(private val cell: JupyterCell, private val editor: Editor) : AnAction(), CustomComponentAction, DumbAware {
  /**
   * Runs on a background thread (see getActionUpdateThread), so the text and icon are recomputed
   * from the stored metadata on every update.
   */
  override fun update(e: AnActionEvent) {
    e.presentation.icon = updateAndGetIcon() ?: DatabaseIcons.ToolWindowDatabase
    e.presentation.text = getPresentationText()
  }

  @NlsSafe
  private fun getPresentationText() = getSqlMetadata(cell)?.dataSourceName?.let {
    StringUtil.escapeMnemonics(it)
  } ?: SqlFrontendJupyterCellBundle.message("jupyter.sql.data.frame.selection")


  /**
   * Returns null when there is no project, or when the stored name matches no data source; update
   * then falls back to the database icon. For example, a stored "prod" with only "dev" in the
   * project gives the database icon, and no stored name gives the import data icon.
   */
  private fun updateAndGetIcon(): Icon? {
    val dataSources = editor.project?.let { DbPsiFacade.getInstance(it).dataSources } ?: return null

    val selectedText = getSqlMetadata(cell)?.dataSourceName ?: return JupyterCoreIcons.ImportDataCell
    return dataSources.firstOrNull { it.name == selectedText }?.icon
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
      createCustomComponentForResultViewToolbar(this, presentation, place)


  /**
   * The button keeps the standard minimum toolbar size, with left-aligned text in a small font.
   */
  private fun createCustomComponentForResultViewToolbar(action: AnAction, presentation: Presentation, place: String): JComponent {
    return object : ActionButtonWithText(action, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE) {}.apply {
      horizontalTextAlignment = SwingConstants.LEFT
      font = JBFont.small()
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The popup is anchored to the button created by createCustomComponent; if the action runs
    // without that component, nothing opens.
    val component = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) as? JComponent ?: return

    JBPopupFactory.getInstance()
        .createActionGroupPopup(null, createPopupActionGroup(), e.dataContext, null, true, null)
        .showUnderneathOf(component)
  }

  /**
   * Replaces only dataSourceName in the existing or default metadata, so the other SQL metadata
   * fields are kept.
   */
  private fun storeSelectedDataSource(dataSource: DbDataSource) {
    cell.setSqlMetadata(cell.getSqlMetadataOrDefault().copy(dataSourceName = dataSource.name))
    editor.getNotebookOrNull()?.notifyNotebookChanged()
  }

  private fun createPopupActionGroup(): DefaultActionGroup {
    val actions = mutableListOf<AnAction>()

    // The first popup entry clears the selection by storing a null name, which puts the text and
    // icon back to their defaults.
    val nonSelectedDataSource: AnAction = object : AnAction(
        SqlFrontendJupyterCellBundle.message("jupyter.sql.data.frame.selection"), "", JupyterCoreIcons.ImportDataCell
    ) {
      override fun actionPerformed(e: AnActionEvent) {
        cell.setSqlMetadata(cell.getSqlMetadataOrDefault().copy(dataSourceName = null))
        editor.getNotebookOrNull()?.notifyNotebookChanged()
      }
    }

    actions.add(nonSelectedDataSource)

    // Without a project, no data source entries are added.
    editor.project?.let { DbPsiFacade.getInstance(it).dataSources }?.forEach { dataSource ->
      actions.add(object : AnAction(StringUtil.escapeMnemonics(dataSource.name), "", dataSource.icon) {
        override fun actionPerformed(e: AnActionEvent) {
          storeSelectedDataSource(dataSource)
        }
      })
    }

    val separator = Separator.create(
        if (actions.isEmpty()) SqlFrontendJupyterCellBundle.message("jupyter.sql.data.source.absent") else null)

    actions.add(separator)
    // Opens the data source manager for the event's project, and does nothing when the event has
    // no project.
    actions.add(object : AnAction(SqlFrontendJupyterCellBundle.message("jupyter.sql.manage.data.source"), "", AllIcons.General.GearPlain) {
      override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        DataSourceManagerDialog.showDialog(project, null, null)
      }
    })

    return DefaultActionGroup(actions)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
