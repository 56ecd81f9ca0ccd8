/*
 * Provides a combo-box-like toolbar button on a notebook SQL cell that shows and changes the
 * database data source the cell uses. The choice lives only as a name in the cell's SQL metadata.
 * update reads that name for the button's text and icon. The popup's entries write a new name, or
 * null, back and then notify the notebook. createCustomComponent builds the button.
 * actionPerformed needs that button, stored in the presentation, to anchor the popup.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions

import com.intellij.database.actions.ManageDataSourcesAction
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.sql.metadata.SqlCellMetadata
import com.intellij.dataspell.jupyter.customCells.sql.metadata.sqlMetadata
import com.intellij.dataspell.jupyter.customCells.sql.metadata.sqlMetadataOrDefault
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
import com.intellij.util.ui.JBInsets
import icons.DatabaseIcons
import java.awt.Insets
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingConstants

class JupyterSqlDSComboBox(private val cell: JupyterCell,
                           private val editor: Editor) : DumbAware, CustomComponentAction, AnAction() {

  /**
   * update runs on a background thread, which is where it queries the data source list.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation

    // Falls back to the generic database icon in four cases: there is no project, there is no
    // list, the stored name matches no current source, or the match has no icon.
    val icon = updateAndGetIcon() ?: DatabaseIcons.ToolWindowDatabase

    presentation.icon = icon
    e.presentation.text = getPresentationText()
  }

  @NlsSafe
  private fun getPresentationText(): String {
    val selectedText = cell.sqlMetadata?.dataSourceName
    // Escaping keeps characters in data source names from being read as mnemonic markers.
    if (selectedText != null) return StringUtil.escapeMnemonics(selectedText)

    return JupyterCustomCellsBundle.message("jupyter.sql.data.frame.selection")
  }

  private fun updateAndGetIcon(): Icon? {
    val project = editor.project ?: return null

    val dataSourcesListAll = DbPsiFacade.getInstance(project).dataSources ?: return null

    val selectedText = cell.sqlMetadata?.dataSourceName

    if (selectedText != null) {
      // Matching is by exact name, and with duplicate names the first source in the list wins.
      val dataSource = dataSourcesListAll.find { it.name == selectedText }

      return dataSource?.icon
    }

    // With no selection, the icon matches the popup's first, data-frame entry.
    return JupyterCoreIcons.ImportDataCell
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    return createCustomComponentForResultViewToolbar(this, presentation, place)
  }

  private fun createCustomComponentForResultViewToolbar(action: AnAction, presentation: Presentation, place: String): JComponent {
    val buttonSize = ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE

    // Empty insets and a forced down arrow make the action button look like a combo box.
    val button: ActionButtonWithText = object : ActionButtonWithText(action, presentation, place, buttonSize) {
      override fun getInsets(): Insets = JBInsets.emptyInsets()
      override fun shallPaintDownArrow(): Boolean = true
    }
    button.setHorizontalTextAlignment(SwingConstants.LEFT)
    button.font = JBFont.small()

    return button
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without the stored button there is no anchor for the popup, so the click is ignored.
    val customComponent = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) ?: return

    // The group is rebuilt on every click, so the list always reflects the project's current data
    // sources.
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(
      null,
      createPopupActionGroup(),
      e.dataContext,
      null,
      true,
      null,
    )

    popup.showUnderneathOf(customComponent)
  }

  private fun storeSelectedDataSource(dataSource: DbDataSource) {
    // The OrDefault accessor lets a cell without metadata get defaults first. copy then replaces
    // only the name, keeping the other fields.
    cell.sqlMetadata = cell.sqlMetadataOrDefault.copy(dataSourceName = dataSource.name)
    // Notification happens only when the editor belongs to a notebook. Otherwise the metadata
    // changes without any notice.
    editor.getNotebookOrNull()?.let { notifyNotebookChanged(it) }
  }

  private fun createPopupActionGroup(): DefaultActionGroup {
    val actions: MutableList<AnAction> = mutableListOf()

    // This entry clears the stored name, which returns the button to the data-frame label and
    // icon.
    actions += object : AnAction(JupyterCustomCellsBundle.message("jupyter.sql.data.frame.selection"), "", JupyterCoreIcons.ImportDataCell) {

      override fun actionPerformed(e: AnActionEvent) {
        cell.sqlMetadata = cell.sqlMetadataOrDefault.copy(dataSourceName = null)
        editor.getNotebookOrNull()?.let { notifyNotebookChanged(it) }
      }
    }

    val project = editor.project
    // When this is null because there is no project or list, the popup holds only the clear entry,
    // the separator and the manage entry.
    val dataSourcesListAll = project?.let { DbPsiFacade.getInstance(it).dataSources }

    dataSourcesListAll?.forEach { ds ->
      actions += object : AnAction(StringUtil.escapeMnemonics(ds.name), "", ds.icon) {

        override fun actionPerformed(e: AnActionEvent) {
          storeSelectedDataSource(ds)
        }
      }
    }

    // Without data sources the separator is titled to say so.
    val lastSeparatorTitle = if (dataSourcesListAll.isNullOrEmpty()) {
      JupyterCustomCellsBundle.message("jupyter.sql.data.source.absent")
    }
    else {
      null
    }
    // The separator is always added, with a null title when sources exist.
    actions += Separator.create(lastSeparatorTitle)

    actions += object : AnAction(JupyterCustomCellsBundle.message("jupyter.sql.manage.data.source"), "", AllIcons.General.GearPlain) {
      override fun actionPerformed(e: AnActionEvent) {
        val manageDataSourcesAction = ManageDataSourcesAction()

        // Forwards the same event, so the manage dialog works from this popup's data context.
        manageDataSourcesAction.actionPerformed(e)
      }
    }

    return DefaultActionGroup(actions)
  }
}
