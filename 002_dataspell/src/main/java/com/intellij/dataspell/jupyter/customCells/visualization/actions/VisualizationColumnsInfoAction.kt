/*
 * Shows a notebook cell's visualization column names as a clickable toolbar item. On each update,
 * the item is hidden when the cell's metadata lists no columns, and otherwise the full list goes
 * into the description. createCustomComponent builds a label panel once, with a shortened preview
 * of the names. A plain left click, Enter or Space opens a list popup of the columns as they are
 * at that moment. An AtomicReference shared by the mouse and key listeners stops a second popup
 * while one is visible, and actionPerformed is empty, so all interaction goes through the custom
 * component.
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
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JComponent
import javax.swing.JLabel

internal class VisualizationColumnsInfoAction(
    private val notebookCell: JupyterCell,
) : AnAction(), CustomComponentAction, DumbAware {

    override fun actionPerformed(e: AnActionEvent) {
    }

    override fun update(e: AnActionEvent) {
        // The metadata is read again on every update, so visibility follows the current columns,
        // while the panel labels keep the names read when the component was created.
        val columns = notebookCell.getVisualizationMetadataOrDefault().columnsNames.toList()

        e.presentation.isEnabledAndVisible = columns.isNotEmpty()
        e.presentation.description = if (columns.isNotEmpty()) {
            buildTooltip(columns)
        } else {
            null
        }
        e.presentation.text = null
    }

    /**
     * The update runs on a background thread, which suits it because it only reads cell metadata
     * and sets presentation fields.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun createCustomComponent(
        presentation: Presentation,
        place: String,
    ): JComponent {
        val panel = NonOpaquePanel(FlowLayout(FlowLayout.LEFT, JBUIScale.scale(4), 0)).apply {
            border = JBUI.Borders.empty(4, 0)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            // The panel must be focusable for its key listener to receive Enter and Space.
            isFocusable = true
        }
        val columns = notebookCell.getVisualizationMetadataOrDefault().columnsNames.toList()

        val preview = buildInlinePreview(columns)
        val prefixLabel = VisualizationActionUi.createInfoLabel(VisualizationCellsBundle.message("toolbar.columns.info.text"))
        val nameLabel = VisualizationActionUi.createInfoLabel(preview).apply {
            foreground = UIUtil.getLabelForeground()
        }
        panel.toolTipText = buildTooltip(columns)
        // Holds the last popup shown from this component, so showPopup can tell whether one is
        // still open.
        val popupRef = AtomicReference<JBPopup?>()

        val mouseListener = object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Only an unmodified left click counts, because modifiersEx must be 0, so a Ctrl-
                // or Shift-click is ignored.
                if (e.button == MouseEvent.BUTTON1 && e.modifiersEx == 0) {
                    showPopup(popupRef, panel)
                }
            }
        }

        val keyListener = object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) {
                    showPopup(popupRef, panel)
                    e.consume()
                }
            }
        }

        // The same listeners go on the panel and on both labels, so a click or key press on any
        // part of the item opens the popup.
        panel.addMouseListener(mouseListener)
        prefixLabel.addMouseListener(mouseListener)
        nameLabel.addMouseListener(mouseListener)
        panel.addKeyListener(keyListener)
        prefixLabel.addKeyListener(keyListener)
        nameLabel.addKeyListener(keyListener)

        panel.add(prefixLabel)
        panel.add(nameLabel)
        return panel
    }

    /**
     * For example, columns ["a", "b"] give the bundle prefix plus " a, b", and an empty list gives
     * null.
     */
    private fun buildTooltip(columns: List<String>): String? {
        if (columns.isEmpty()) {
            return null
        }
        val prefix = VisualizationCellsBundle.message("toolbar.columns.info.text")
        return prefix + " " + columns.joinToString(", ")
    }

    /**
     * For example, ["x", "y", "z"] gives "x…", ["x"] gives "x" and an empty list gives "".
     */
    private fun buildInlinePreview(columns: List<String>): String {
        if (columns.isEmpty()) {
            return ""
        }
        val first = columns.firstOrNull().orEmpty()
        return if (columns.size > 1) "$first…" else first
    }

    private fun showPopup(popupRef: AtomicReference<JBPopup?>, panel: NonOpaquePanel) {
        // The columns are read at click time rather than taken from the preview, so the popup
        // reflects the current metadata, and it does not open when that list is empty.
        val current = notebookCell.getVisualizationMetadataOrDefault().columnsNames.toList()
        if (current.isEmpty()) {
            return
        }
        // A popup that has already closed stays in the reference but reports isVisible false, so
        // it is replaced by the new one.
        if (popupRef.get()?.isVisible == true) {
            return
        }

        // The popup does not take focus, can be resized but not moved, and each row is an opaque
        // label indented 8px that paints the list's selection colours itself.
        val popup = JBPopupFactory.getInstance()
            .createPopupChooserBuilder(current)
            .setRequestFocus(false)
            .setResizable(true)
            .setMovable(false)
            .setRenderer { list, value, _, isSelected, _ ->
                JLabel(value).apply {
                    border = JBUI.Borders.empty(0, 8, 0, 0)
                    isOpaque = true
                    background = if (isSelected) list.selectionBackground else list.background
                    foreground = if (isSelected) list.selectionForeground else list.foreground
                }
            }
            .createPopup()

        // The popup is stored before it is shown, so a click that arrives while it is open sees it
        // and returns early.
        popupRef.set(popup)
        popup.showUnderneathOf(panel)
    }
}
