/*
 * Places a title component above a list of the table's columns; setTable refills both. The init
 * block calls setTable with nulls, so the panel starts out showing the grayed empty text.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.datagrid.DatabaseGridDataHookUp
import com.intellij.database.model.DasColumn
import com.intellij.database.psi.DbElement
import com.intellij.database.util.DasUtil
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import java.awt.BorderLayout
import javax.swing.JList
import javax.swing.JPanel

/**
 * The right side of the table picker: the selected table's name and its columns, each with its
 * description; without a table, the empty text.
 */
internal class GeneralTableInfoPanel(private val project: Project) : JPanel(BorderLayout()) {
  private val title = SimpleColoredComponent()
  private val renderer = GeneralTableInfoPanelListCellRenderer(project)
  /**
   * Every column row is drawn by this one shared renderer, which setTable sets to the shown
   * table's dbms.
   */
  private val columns = JList<DasColumn>().apply { cellRenderer = renderer }

  init {
    add(title, BorderLayout.NORTH)
    add(columns, BorderLayout.CENTER)
    setTable(null, null)
  }

  fun setTable(tableInfo: TableInfo?, hookUp: DatabaseGridDataHookUp?) {
    // The title is cleared first because append adds to whatever the title already shows.
    title.clear()
    val table = tableInfo?.basicElement
    if (table == null) {
      title.append(DataSpellImplBundle.message("general.table.info.panel.empty.text"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      columns.setListData(emptyArray())
      return
    }
    (table as? DbElement)?.let { renderer.setDbms(it.dataSource.dbms) }
    title.append(table.name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    columns.setListData(DasUtil.getColumns(table).toList().toTypedArray())
  }
}
