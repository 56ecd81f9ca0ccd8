// Stand-in for the host IDE's API of package com.intellij.database.view, written from this project's calls.
package com.intellij.database.view

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.DasObject
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.psi.DbElement
import com.intellij.database.psi.DbPresentationCore
import com.intellij.database.util.QNameUtil
import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.database.view.structure.DvTreeStructure
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.intellij.ui.SimpleTextAttributes

/** The database view's node of a data source. */
class DataSourceNode(val localDataSource: LocalDataSource) : BasicNode {
  val dataSource: LocalDataSource get() = localDataSource
  val uniqueId: String get() = localDataSource.uniqueId
  val displayName: String get() = localDataSource.name
  override fun toString() = displayName
}

class DatabaseViewOptions(val project: Project) : DvMutableViewOptions()

object DbNodeDescriptor {
  /** Fills the presentation with the node's name and icon. */
  @JvmStatic fun updatePresentation(presentation: PresentationData, node: BasicNode, project: Project, options: DvMutableViewOptions, dv: DvTreeStructure,
                                    underMouse: BasicNode?, showCounts: Boolean, showLinks: Boolean) {
    presentation.clearText()
    when (node) {
      is DataSourceNode -> { presentation.addText(node.displayName, SimpleTextAttributes.REGULAR_ATTRIBUTES); presentation.setIcon(node.localDataSource.icon) }
      is BasicElement -> { presentation.addText(node.name, SimpleTextAttributes.REGULAR_ATTRIBUTES); presentation.setIcon(DbPresentationCore.getIcon(node.kind)) }
    }
  }
}

/** Opening a table or column shows its data: the stand-in runs the query and prints the first rows. */
class TableDataNavigatable(val element: DasObject) : Navigatable {
  /**
   * requestFocus is ignored here, and nothing opens in an editor. The IntelliJ Navigatable
   * contract uses requestFocus to decide whether the opened view takes focus.
   */
  override fun navigate(requestFocus: Boolean) {
    val table = if (element.kind == com.intellij.database.model.ObjectKind.COLUMN) element.dasParent!! else element
    val dataSource = DataSourceFun.getLocalDataSource((element as DbElement).dataSource) ?: return
    val column = if (table === element) "*" else "\"${element.name}\""
    println("opened data of ${QNameUtil.getQualifiedName(element)}:")
    dataSource.connect().use { c ->
      c.createStatement().use { st ->
        st.maxRows = 10
        st.executeQuery("SELECT $column FROM ${QNameUtil.getQualifiedName(table, quoted = true)}").use { rs ->
          val n = rs.metaData.columnCount
          println("  " + (1..n).joinToString(" | ") { rs.metaData.getColumnLabel(it) })
          while (rs.next()) println("  " + (1..n).joinToString(" | ") { rs.getString(it) ?: "null" })
        }
      }
    }
  }
}

object DbNavigationUtils {
  @JvmStatic fun createToDataNavigatable(element: DasObject): Navigatable = TableDataNavigatable(element)
  @JvmStatic fun navigateToData(element: DasObject, requestFocus: Boolean) = createToDataNavigatable(element).navigate(requestFocus)
}
