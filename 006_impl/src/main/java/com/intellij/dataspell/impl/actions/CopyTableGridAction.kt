/*
 * Copies the selected cells of a data grid to the clipboard as both HTML and tab-separated text,
 * then gives brief visual feedback. actionPerformed asks extractData for each format, wraps the
 * results in one TextTransferable and places it on the clipboard. It then sets showCopyFeedback,
 * which update reads to swap the copy icon for a checkmark until a one-second timer clears it.
 * Finally it may show a one-time tooltip when the grid shows fewer rows than the table holds.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.database.DatabaseDataKeys
import com.intellij.database.csv.CsvFormats
import com.intellij.database.datagrid.CoreGrid
import com.intellij.database.datagrid.DataGrid
import com.intellij.database.datagrid.GridUtil
import com.intellij.database.extractors.DataExtractorFactories
import com.intellij.database.extractors.ExtractorsHelper
import com.intellij.database.settings.CsvSettings
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAware
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.ui.GotItTooltip
import com.intellij.util.ui.TextTransferable
import java.awt.Component
import javax.swing.JComponent
import javax.swing.Timer

class CopyTableGridAction : AnAction(), DumbAware {
  /**
   * Read by update to choose the icon. It is set true by runCopyIconFeedback and reset by that
   * method's timer.
   */
  private var showCopyFeedback = false

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // With no data grid in context, the action is hidden. Otherwise update only picks the icon and
    // leaves the enabled state alone.
    if(e.dataContext.getData(DatabaseDataKeys.DATA_GRID_KEY) == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    e.presentation.icon = if(showCopyFeedback) AllIcons.General.GreenCheckmark else AllIcons.Actions.Copy
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dataGrid = e.dataContext.getData(DatabaseDataKeys.DATA_GRID_KEY) ?: return
    val component = e.dataContext.getData(PlatformDataKeys.CONTEXT_COMPONENT)

    // Both formats are read from the same selection. Each result is null when no factory or
    // extractor exists for its id.
    val tsvData = this.extractData(CsvFormats.TSV_FORMAT.get().id, dataGrid)
    val htmlData = this.extractData("HTML-Groovy.html.groovy", dataGrid)

    // Because at least one result is non-null past this check, the error calls in the fallback
    // chain below cannot be reached.
    if (tsvData == null && htmlData == null) {
      return
    }

    // each flavor falls back to the other one if its extraction failed
    val content = TextTransferable(htmlData ?: tsvData ?: error("Missing data"), tsvData ?: htmlData ?: error("Missing data"))
    CopyPasteManager.getInstance().setContents(content)

    // Icon feedback needs a component to repaint, so it is skipped when the context has none.
    component?.let(this::runCopyIconFeedback)
    showHelpTooltip(e, dataGrid)
  }

  private fun showHelpTooltip(e: AnActionEvent, dataGrid: DataGrid) {
    val visibleRows = dataGrid.visibleRowsCount
    val nRows = e.getData(DS_TABLE_DATA_KEY)?.tableDataRetrieverFromDataSource?.nRows
    // The tooltip shows when the total row count is unknown or exceeds the visible rows. For
    // example, 500 rows with 100 visible shows it, but 50 rows with 100 visible does not.
    if (nRows == null || nRows > visibleRows) {
      // With a show count of 1, this tooltip id is shown at most once.
      val tooltip = GotItTooltip(
        "copy.table.grid.action.got.it.id",
        DataSpellImplBundle.message("you.can.change.page.size.to.copy.more.rows")
      )
        .withHeader(DataSpellImplBundle.message("visible.rows.copied"))
        .withShowCount(1)

      (e.inputEvent?.component as? JComponent)?.let {
        // The tooltip is anchored only when the input event's component is a JComponent.
        tooltip.show(it, GotItTooltip.BOTTOM_MIDDLE)
      }
    }
  }

  private fun runCopyIconFeedback(component: Component) {
    showCopyFeedback = true
    // The parent container is invalidated and repainted so the icon change is redrawn.
    component.parent.invalidate()
    component.parent.repaint()
    val timer = Timer(1000) {
      showCopyFeedback = false
      component.parent.invalidate()
      component.parent.repaint()
    }
    // The timer fires once, so the checkmark reverts after a single one-second delay.
    timer.isRepeats = false
    timer.start()
  }

  private fun extractData(format: String, dataGrid: DataGrid): String? {
    val extractorFactory = DataExtractorFactories.findById(format, GridUtil::suggestPlugin, CsvSettings.getSettings()) ?: return null
    // This requires the grid to also be a CoreGrid, because the cast throws otherwise.
    val config = ExtractorsHelper.getInstance(dataGrid as CoreGrid).createExtractorConfig(dataGrid, dataGrid.objectFormatter)
    val extractor = extractorFactory.createExtractor(config) ?: return null
    return GridUtil.extractSelectedValuesForCopy(dataGrid, extractor)
  }
}
