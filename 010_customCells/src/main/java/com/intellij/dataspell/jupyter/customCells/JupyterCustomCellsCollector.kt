/*
 * Declares a usage-statistics counter group that records one event when a notebook is opened. The
 * event carries the notebook's version, size and counts of cells per type and with tags. Most of
 * its fields come from JupyterFeaturesCollector, and three counts are defined locally.
 */
package com.intellij.dataspell.jupyter.customCells

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector

class JupyterCustomCellsCollector : CounterUsagesCollector() {
  /**
   * Returning the same GROUP that the event is registered on ties logged events to this collector.
   */
  override fun getGroup() = GROUP

  companion object {
    private val GROUP = EventLogGroup("ds.jupyter.custom.cells", 1)

    /**
     * RoundedInt fields report a rounded value instead of the exact count.
     */
    private val cellVisualizationCountField = EventFields.RoundedInt("cell_visualization_count")
    private val cellDataWranglerCountField = EventFields.RoundedInt("cell_data_wrangler_count")
    private val cellImportCountField = EventFields.RoundedInt("cell_import_count")

     /**
      * Every field passed to log must be one registered here; the shared JupyterFeaturesCollector
      * fields are reused so both collectors describe notebooks the same way.
      */
     private val notebookOpenEvent = GROUP.registerVarargEvent(
      "ds.notebook.opened",
      JupyterFeaturesCollector.versionField,
      JupyterFeaturesCollector.notebookSizeField,
      JupyterFeaturesCollector.cellCountField,
      JupyterFeaturesCollector.cellCodeCountField,
      JupyterFeaturesCollector.cellMarkdownCountField,
      JupyterFeaturesCollector.cellSqlCountField,
      cellImportCountField,
      cellVisualizationCountField,
      cellDataWranglerCountField,
      JupyterFeaturesCollector.cellWithTagsCountField,
    )

    /**
     * Arguments are positional, and the order here (data wrangler, visualization, import) differs
     * from the field order above, so callers must follow this signature.
     */
    fun notebookOpened(version: String, size: Int, cellCount: Int, cellCode: Int, cellMarkdown: Int,  cellSql: Int, cellDataWrangler: Int, cellVisualization: Int, cellImport: Int, cellWithTags: Int) {
      notebookOpenEvent.log(
        JupyterFeaturesCollector.versionField with version,
        JupyterFeaturesCollector.notebookSizeField with size,
        JupyterFeaturesCollector.cellCountField with cellCount,
        JupyterFeaturesCollector.cellCodeCountField with cellCode,
        JupyterFeaturesCollector.cellMarkdownCountField with cellMarkdown,
        JupyterFeaturesCollector.cellSqlCountField with cellSql,
        cellImportCountField with cellImport,
        cellVisualizationCountField with cellVisualization,
        cellDataWranglerCountField with cellDataWrangler,
        JupyterFeaturesCollector.cellWithTagsCountField with cellWithTags,
      )
    }
  }
}
