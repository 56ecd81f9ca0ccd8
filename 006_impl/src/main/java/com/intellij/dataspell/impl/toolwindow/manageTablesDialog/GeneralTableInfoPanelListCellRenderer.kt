/*
 * Renders each DasColumn list row as a panel with the column name and icon on the left and its
 * description on the right. The description comes from the description service of the ModelFacade
 * chosen by the current dbms. setDbms therefore decides how later rows are described, and the
 * default is UNKNOWN. Each cell call asks both sub-renderers for their components and places them
 * in a new BorderLayout panel.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.Dbms
import com.intellij.database.model.DasColumn
import com.intellij.database.model.ModelFacade
import com.intellij.database.view.DatabaseViewOptions
import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.ui.ColoredListCellRenderer
import icons.DatabaseIcons
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

/**
 * Renders a column as its name on the left and its description on the right,
 * using a container that holds the two renderers as left and right components.
 */
private class GeneralTableInfoPanelListCellRenderer(private val project: Project) : ListCellRenderer<DasColumn> {
    /**
     * Read each time the right renderer draws a cell, so a change applies to rows painted
     * afterwards.
     */
    private var dbms: Dbms = Dbms.UNKNOWN

    private val leftRenderer: ColoredListCellRenderer<DasColumn> = object : ColoredListCellRenderer<DasColumn>() {
        override fun customizeCellRenderer(list: JList<out DasColumn>, value: DasColumn, index: Int,
                                           selected: Boolean, hasFocus: Boolean) {
            append(value.name)
            setIcon(DatabaseIcons.Col)
        }
    }
    private val rightRenderer: ColoredListCellRenderer<DasColumn> = object : ColoredListCellRenderer<DasColumn>() {
        override fun customizeCellRenderer(list: JList<out DasColumn>, value: DasColumn, index: Int,
                                           selected: Boolean, hasFocus: Boolean) {
            // Fresh options and presentation are built for every rendered cell, and
            // updatePresentation fills the presentation's colored text.
            val options: DvMutableViewOptions = DatabaseViewOptions(project) as DvMutableViewOptions
            val presentation: PresentationData = PresentationData()
            ModelFacade.forDbms(dbms).descriptionService.updatePresentation(project, value, options, presentation)
            // Copies each fragment with its own attributes so the description keeps its styling.
            for (fragment in presentation.getColoredText()) {
                append(fragment.getText(), fragment.getAttributes())
            }
        }
    }

    fun getLeftRenderer(): ColoredListCellRenderer<DasColumn> {
        return leftRenderer
    }

    fun getRightRenderer(): ColoredListCellRenderer<DasColumn> {
        return rightRenderer
    }

    fun setDbms(dbms: Dbms) {
        this.dbms = dbms
    }

    override fun getListCellRendererComponent(list: JList<out DasColumn>, value: DasColumn, index: Int,
                                              isSelected: Boolean, cellHasFocus: Boolean): Component {
        // Both sub-renderers receive the same selection and focus flags, so both halves of the row
        // paint the same state.
        val leftComponent: Component = leftRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        val rightComponent: Component = rightRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)

        // A new panel is created on every call. Its accessible name is set to the column name so
        // screen readers get a label for the composite row.
        val panel: JPanel = JPanel(BorderLayout())
        panel.getAccessibleContext().setAccessibleName(value.name)
        panel.add(leftComponent, BorderLayout.WEST)
        panel.add(rightComponent, BorderLayout.EAST)
        return panel
    }
}
