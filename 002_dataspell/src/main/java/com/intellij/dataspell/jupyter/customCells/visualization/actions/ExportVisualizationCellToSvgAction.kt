/*
 * Adds an action that takes the selected Jupyter cell's Vega-Lite spec from its visualization
 * metadata, converts it to a Lets-Plot spec and exports that as SVG. update shows the action only
 * when such a spec exists, and actionPerformed reads the cell again and returns quietly if the
 * project, cell, metadata or spec is missing.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.dataspell.charteditor.actions.LetsPlotExportType
import com.intellij.dataspell.charteditor.actions.exportLetsPlotSpec
import com.intellij.dataspell.charteditor.convertJsonObject
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadata
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCell
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.jetbrains.letsPlot.vegalite.VegaLiteConverter

class ExportVisualizationCellToSvgAction : AnAction(), DumbAware {
  /**
   * update runs on a background thread, so the cell metadata lookup happens off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val spec = e.dataContext.getSelectedJupyterCell()
      ?.let { it.getVisualizationMetadata() }
      ?.vegaSpec
    // A null or empty spec hides the action entirely rather than only disabling it.
    e.presentation.isEnabledAndVisible = !spec.isNullOrEmpty()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val cell = e.dataContext.getSelectedJupyterCell() ?: return
    
    val meta = cell.getVisualizationMetadata() ?: return
    val spec = meta.vegaSpec ?: return
    
    // Malformed JSON makes the parse throw, and top-level JSON that is not an object makes this
    // cast throw.
    val contentParsed = Json.parseToJsonElement(spec) as JsonObject
    val contentAsMap = convertJsonObject(contentParsed)
    val lets = VegaLiteConverter.toLetsPlotSpec(contentAsMap)
    exportLetsPlotSpec(lets, LetsPlotExportType.SVG, project)
  }
}
