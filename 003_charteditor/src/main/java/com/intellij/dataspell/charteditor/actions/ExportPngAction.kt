/*
 * Menu action that exports the chart's Let's-Plot spec as a PNG image. It does nothing without a
 * project or a spec, and otherwise hands off to exportLetsPlotSpec.
 */
package com.intellij.dataspell.charteditor.actions

import com.intellij.dataspell.charteditor.ChartEditorBundle
import com.intellij.dataspell.charteditor.CHART_EDITOR_LETSPLOT_SPEC
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class ExportPngAction : AnAction(
    ChartEditorBundle.message("action.export.png.text"),
    null,
    AllIcons.FileTypes.Image
), DumbAware {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val spec = CHART_EDITOR_LETSPLOT_SPEC.getData(e.dataContext) ?: return
        exportLetsPlotSpec(spec, LetsPlotExportType.PNG, project)
    }
}
