/*
 * Copies the current chart's Vega spec to the clipboard as pretty-printed JSON, with the chart's
 * data values embedded. update only checks that the data context holds a non-empty spec.
 * actionPerformed reads the spec and data again, escapes field references, adds axis titles,
 * attaches the data through withVegaData, and then sets the clipboard contents.
 */
package com.intellij.dataspell.charteditor.actions

import com.intellij.dataspell.charteditor.ChartEditorBundle
import com.intellij.dataspell.charteditor.CHART_EDITOR_DATA
import com.intellij.dataspell.charteditor.CHART_EDITOR_VEGA_SPEC_JSON
import com.intellij.dataspell.charteditor.prettyPrint
import com.intellij.dataspell.charteditor.withVegaData
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import java.awt.datatransfer.StringSelection
import kotlinx.serialization.json.JsonObject

private val logger = fileLogger()

internal class CopyVegaJsonAction : DumbAwareAction(
    ChartEditorBundle.message("action.copy.json.text"),
    null,
    AllIcons.Actions.Copy
) {
    // update only reads data-context keys, so it runs on the background thread.
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val specJson = CHART_EDITOR_VEGA_SPEC_JSON.getData(e.dataContext)
        e.presentation.isEnabledAndVisible = specJson != null && specJson.isNotEmpty()
    }

    override fun actionPerformed(e: AnActionEvent) {
        val specJson = CHART_EDITOR_VEGA_SPEC_JSON.getData(e.dataContext)
        // The spec is checked again here because actionPerformed does not rely on the result of
        // update.
        if (specJson == null || specJson.isEmpty()) {
            logger.warn("No Vega spec JSON found in DataContext")
            return
        }

        val data = CHART_EDITOR_DATA.getData(e.dataContext)
        // update never checks the data key, so the action can be shown as enabled and still copy
        // nothing, leaving only this warning.
        if (data == null || data.isEmpty()) {
            logger.warn("No data values found in DataContext")
            return
        }

        // 1) Escape field references
        val updatedSpec = escapeVegaLiteFieldReferences(specJson)
        // 2) Add axis titles
        val finalSpec = addAxisTitles(updatedSpec) as JsonObject
        val resultSpec = finalSpec.withVegaData(data)

        CopyPasteManager.getInstance().setContents(StringSelection(prettyPrint(resultSpec)))
    }
}
