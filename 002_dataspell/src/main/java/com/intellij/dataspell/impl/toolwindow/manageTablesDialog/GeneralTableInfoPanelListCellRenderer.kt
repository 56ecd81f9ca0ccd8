/*
 * Renders each column in a list as one row. The left side shows the column name with a column
 * icon, and the right side shows the colored description that the model facade produces for the
 * current DBMS. getListCellRendererComponent runs both inner renderers for the same cell. It
 * places their components at the west and east of a fresh BorderLayout panel.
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
import java.awt.BorderLayout
import java.awt.Component
import icons.DatabaseIcons
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

internal class GeneralTableInfoPanelListCellRenderer(private val project: Project) : ListCellRenderer<DasColumn> {
  /**
   * Stays UNKNOWN until setDbms is called, so descriptions before then come from the facade for
   * UNKNOWN.
   */
  private var dbms = Dbms.UNKNOWN
  val leftRenderer: ColoredListCellRenderer<DasColumn> = object : ColoredListCellRenderer<DasColumn>() {
    override fun customizeCellRenderer(list: JList<out DasColumn>,
                                       value: DasColumn,
                                       index: Int,
                                       selected: Boolean,
                                       hasFocus: Boolean) {
      append(value.name)
      setIcon(DatabaseIcons.Col)
    }
  }
  val rightRenderer: ColoredListCellRenderer<DasColumn> = object : ColoredListCellRenderer<DasColumn>() {
    override fun customizeCellRenderer(list: JList<out DasColumn>,
                                       value: DasColumn,
                                       index: Int,
                                       selected: Boolean,
                                       hasFocus: Boolean) {
      // View options and a presentation are created anew for every painted cell. The description
      // service fills the presentation's colored fragments, which are appended in order with their
      // own attributes.
      val options = DatabaseViewOptions(project) as DvMutableViewOptions
      val presentation = PresentationData()
      ModelFacade.forDbms(dbms).descriptionService.updatePresentation(project, value, options, presentation)
      for (it in presentation.coloredText) {
        append(it.text, it.attributes)
      }
    }
  }

  fun setDbms(dbms: Dbms) {
    this.dbms = dbms
  }

  override fun getListCellRendererComponent(list: JList<out DasColumn>,
                                            value: DasColumn,
                                            index: Int,
                                            isSelected: Boolean,
                                            cellHasFocus: Boolean): Component {
    val leftComponent =
      leftRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
    val rightComponent = rightRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
    // A new panel is built on each call, so no wrapper is reused between cells.
    val panel = JPanel(BorderLayout())
    // The wrapper panel carries the column name as its accessible name, since it is the component
    // returned for the cell.
    panel.accessibleContext.accessibleName = value.name
    panel.add(leftComponent, BorderLayout.WEST)
    panel.add(rightComponent, BorderLayout.EAST)
    return panel
  }
}
