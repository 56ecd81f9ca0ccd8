/*
 * Feeds the data tree asynchronously from the workspace context service's tables and files. The
 * root's children are one node per distinct data source id, followed by one node per file. A data
 * source's children are its tables, resolved against the database model once the data source has
 * loaded. A resolved table's children are its columns. getChildren returns only Placeholder
 * entries in the same counts, and getChildrenAsync, run on the background invoker, supplies the
 * real nodes.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.database.model.DasColumn
import com.intellij.database.model.DasNamed
import com.intellij.database.model.DasObject
import com.intellij.database.psi.DbElement
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.util.DasUtil
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.BaseTreeModel
import com.intellij.util.concurrency.Invoker
import com.intellij.util.concurrency.InvokerSupplier
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

internal class DataTreeLazyTreeModel(private val project: Project) : BaseTreeModel<UiElement>(),
                                                                    AsyncTreeModel.AsyncChildrenProvider<UiElement>,
                                                                    InvokerSupplier {
  override fun getInvoker(): Invoker = invoker
  /**
   * Children are computed on a background thread, and no read action is taken around them.
   */
  private val invoker = Invoker.forBackgroundThreadWithoutReadAction(this)

  fun refreshAll() {
    // A null path with no children marks the whole structure as changed, so the tree reloads from
    // the root.
    treeStructureChanged(null, null, arrayOf())
  }

  override fun getRoot(): Root {
    return Root
  }

  // Synchronous children are only placeholders; the real nodes are loaded in getChildrenAsync
  override fun getChildren(parent: Any): List<UiElement> {
    return when {
      parent == Root -> {
        buildList {
          // For example, tables in sources A, A and B plus one file give two data source
          // placeholders and one file placeholder, three in all.
          dataSourceUniqIds().forEach { add(Placeholder) }
          project.service<DataSpellWorkspaceContextService>().files.forEach { add(Placeholder) }
        }
      }
      parent is DataSourceUi -> {
        project.service<DataSpellWorkspaceContextService>().tables
          .mapNotNull {
            if (it.dataSourceUniqueId == parent.dataSourceUniqueId)
              Placeholder
            else
              null
          }
      }
      parent is TableUi.Resolved -> {
        parent.columns.map { Placeholder }
      }
      else -> emptyList()
    }
  }

  override fun getChildrenAsync(parent: Any): Promise<out List<UiElement>> {
    return when {
      parent == Root -> {
        Promises.resolvedPromise(buildList<UiElement> {
          dataSourceUniqIds().forEach { add(it.toDataSourceUi(project)) }
          project.service<DataSpellWorkspaceContextService>().files.forEach { add(it.toFileUi()) }
        })
      }
      parent is DataSourceUi -> {
        // Only the tables whose dataSourceUniqueId matches this node's id are passed on, so
        // toTableUi sees a single data source.
        toTableUi(project.service<DataSpellWorkspaceContextService>().tables.filter { it.dataSourceUniqueId == parent.dataSourceUniqueId }, project)
      }
      parent is TableUi.Resolved -> {
        Promises.resolvedPromise(parent.columns)
      }
      else -> Promises.resolvedPromise(getChildren(parent))
    }
  }

  private fun toTableUi(tableDescriptors: List<TableDescriptor>, project: Project): Promise<List<TableUi>> {
    // An empty list returns at once, so first() below never runs on empty input.
    if (tableDescriptors.isEmpty()) return Promises.resolvedPromise(emptyList<TableUi>())
    // The caller's filter guarantees every descriptor shares this id.
    val dataSourceUniqueId = tableDescriptors.first().dataSourceUniqueId
    val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceUniqueId)
    return if (dataSource == null) {
      // If no data source has this id, each descriptor is shown as Unresolved instead of failing.
      Promises.resolvedPromise(tableDescriptors.map { TableUi.Unresolved(it) })
    }
    else {
      // Object paths are looked up only after the data source finishes loading, and a path that is
      // not found yields TableUi.Unresolved.
      return dataSource.loadingPromise.then { 
        tableDescriptors.map { 
          val table = dataSource.findElement(it.objectPath)
          if (table != null) {
            val value = (DasUtil.getColumns(table as DasObject).toList()
              .map { columnUi(table, it) }).toList()
            TableUi.Resolved(it, table, DasUtil.getSchema(table as DasObject), value) 
          } else 
            TableUi.Unresolved(it)
        } 
      }
    }
  }

  private fun dataSourceUniqIds(): Set<String> {
    // Collecting into a HashSet keeps one entry per data source, however many tables it has.
    return project.service<DataSpellWorkspaceContextService>().tables
      .mapTo(HashSet()) { it.dataSourceUniqueId }
  }

  /**
   * The !! throws if a column has a null name.
   */
  private fun columnUi(table: DbElement, column: DasColumn) = ColumnUi((column as DasNamed).name!!, table)

}
