/*
 * Shows a notebook cell's visualization plot name as a read-only toolbar item. update hides the
 * item when the name is null or blank, and otherwise puts the formatted name in the description.
 * createCustomComponent builds a label panel from the name read once at creation, with the same
 * formatted text as its tooltip. formatPlotName trims the name, lowercases it and capitalizes the
 * first character. actionPerformed is empty.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.actions

import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellsBundle
import com.intellij.dataspell.jupyter.customCells.visualization.getVisualizationMetadataOrDefault
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.project.DumbAware
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Cursor
import java.awt.FlowLayout
import java.util.Locale
import javax.swing.JComponent

internal class VisualizationPlotTypeInfoAction(
    private val notebookCell: JupyterCell,
) : AnAction(), CustomComponentAction, DumbAware {

    override fun actionPerformed(e: AnActionEvent) {
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val plotName = notebookCell.getVisualizationMetadataOrDefault().plotName
        val hasPlot = !plotName.isNullOrBlank()
        e.presentation.isEnabledAndVisible = hasPlot
        // A blank name formats to "", but the item is hidden in that case anyway.
        e.presentation.description = plotName?.let { formatPlotName(it) }
        e.presentation.text = null
    }

    override fun createCustomComponent(
        presentation: Presentation,
        place: String,
    ): JComponent {
        val panel = NonOpaquePanel(FlowLayout(FlowLayout.LEFT, JBUIScale.scale(4), 0)).apply {
            border = JBUI.Borders.empty(4, 0)
            // The panel gets the default cursor, no focus and no listeners, so unlike the columns
            // item it opens nothing.
            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
            isFocusable = false
        }

        val rawName = notebookCell.getVisualizationMetadataOrDefault().plotName
        // A null plot name leaves the label and tooltip empty.
        val formatted = rawName?.let { formatPlotName(it) }.orEmpty()
        val prefixLabel = VisualizationActionUi.createInfoLabel(VisualizationCellsBundle.message("toolbar.plot.info.text"))
        val nameLabel = VisualizationActionUi.createInfoLabel(formatted).apply {
            foreground = UIUtil.getLabelForeground()
        }
        panel.toolTipText = formatted

        panel.add(prefixLabel)
        panel.add(nameLabel)

        return panel
    }

    /**
     * For example, "  BAR chart " is trimmed to "BAR chart", lowercased to "bar chart" and
     * returned as "Bar chart". Both case changes use the default locale, so the result can vary
     * with it.
     */
    private fun formatPlotName(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            return trimmed
        }

        val lower = trimmed.lowercase(Locale.getDefault())
        // This check guards the lower[0] access below.
        if (lower.isEmpty()) {
            return lower
        }

        val first = lower[0].let {
            // titlecase returns a String that can be longer than one character, for example "Ss"
            // for ß. A first character that is not lowercase, such as a digit, is kept unchanged.
            if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
        }
        return first + lower.substring(1)
    }
}
