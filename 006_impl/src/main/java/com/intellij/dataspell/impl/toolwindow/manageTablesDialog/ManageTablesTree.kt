/*
 * Builds a searchable checkbox tree of database objects for the given data sources and saves the
 * checked tables, per data source, to the workspace context service. getChildren turns the "root"
 * string into data source nodes. Below that, it keeps only the database view's basic elements that
 * have a data source node, and wraps data tables in TableInfo. createNode pre-checks tables whose
 * object path was already added. refreshTree hides object kinds that do not lead to tables and
 * rebuilds the structure while keeping tree state; it runs at construction and whenever a listed
 * data source changes. apply walks the cached nodes, groups the checked tables by data source id
 * and replaces each data source's tables.
 */
package com.intellij.dataspell.impl.toolwindow.manageTablesDialog

import com.intellij.database.BasicModelRegistry
import com.intellij.database.model.ModelFun
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.database.view.DataSourceNode
import com.intellij.database.view.structure.DvFun
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.dataspell.impl.data.TableDescriptor
import com.intellij.ide.util.treeView.TreeState
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.UiUtils
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.FilteringTree
import com.intellij.ui.SearchTextField
import com.intellij.util.containers.JBTreeTraverser
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.tree.TreeUtil
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import javax.swing.event.TreeSelectionListener

class ManageTablesTree(
  private val project: Project,
  private val dbDataSources: List<DbDataSource>,
  private val alreadyAddedTables: Set<ObjectPath>,
  parentDisposable: Disposable
) : FilteringTree<CheckedTreeNode, Any>(AddTablesCheckboxTree(project), CheckedTreeNode("root")) {
  /**
   * The casts rely on the tree passed to the superclass constructor being an
   * AddTablesCheckboxTree.
   */
  private val options = (tree as AddTablesCheckboxTree).options
  private val dv = (tree as AddTablesCheckboxTree).dv

  init {
    (tree as AddTablesCheckboxTree).filteringTree = this
    options.isGroupAuxObjects = false
    options.isGroupDataSources = false
    options.isGroupSchemaObjects = false

    refreshTree()

    // The subscription lives until parentDisposable is disposed.
    val connection = project.messageBus.connect(parentDisposable)
    connection.subscribe(DbPsiFacade.TOPIC, object : DbPsiFacade.Listener {
      override fun onChanged(source: DbDataSource?) {
        // Events with a null source, or for data sources outside dbDataSources, are ignored.
        if (source != null && dbDataSources.contains(source)) {
          refreshTree()
        }
      }
    })
  }

  override fun installSearchField(): SearchTextField {
    val searchField = super.installSearchField()
    searchField.textEditor.border = JBUI.Borders.customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 0, 0, 1, 0)
    UiUtils.setEmptyState(searchField.textEditor, DataSpellImplBundle.message("manage.tables.dialog.text.search"))
    searchField.border = JBUI.Borders.emptyRight(10)
    UIUtil.setNotOpaqueRecursively(searchField)

    return searchField
  }

  fun apply() {
    val dataSourcesToTables = collectEnabledNodes()

    for ((dataSourceId, tables) in dataSourcesToTables) {
      project.service<DataSpellWorkspaceContextService>().replaceTablesInDataSource(dataSourceId, tables)
    }
  }

  fun traverseAllNodes(): JBTreeTraverser<CheckedTreeNode> {
    // Traversal starts at the root's user object and reuses getChildren. Each object maps to the
    // node cached by the search model, or to null if none is cached; collectEnabledNodes skips
    // nulls.
    val traverser = JBTreeTraverser.from<Any> { this.getChildren(it) }.withRoot(root.userObject)
      .map { searchModel.getCachedNode(it) as CheckedTreeNode? }
    return traverser
  }

  fun addTreeSelectionListener(tsl: TreeSelectionListener) {
    (tree as AddTablesCheckboxTree).addTreeSelectionListener(tsl)
  }

  /**
   * Returning false selects equality-based rather than identity-based hashing of user objects.
   */
  override fun useIdentityHashing() = false

  private fun refreshTree() {
    // State is captured before the structure update and applied after it, so expansion and
    // selection survive the rebuild.
    val state = TreeState.createOn(tree, true, true, true)
    // true when none of the data sources shows any children yet
    var noChildren = dbDataSources.count { ds ->
      getChildren(BasicModelRegistry.instance().getDataSourceNode(ds.delegateDataSource)).toList().isNotEmpty()
    } == 0

    updateHiddenKinds()
    searchModel.updateStructure()

    state.applyTo(tree)
    // On a first open, when no data source has children yet, everything is expanded; otherwise
    // only the restored state applies.
    if (noChildren) {
      TreeUtil.expandAll(tree)
    }
  }

  override fun getNodeClass(): Class<out CheckedTreeNode> {
    return CheckedTreeNode::class.java
  }

  override fun createNode(obj: Any): CheckedTreeNode {
    val checkedTreeNode = CheckedTreeNode(obj)
    // Only TableInfo nodes can start checked; data source and intermediate nodes always start
    // unchecked.
    checkedTreeNode.isChecked = false
    if (obj is TableInfo) {
      checkedTreeNode.isChecked = obj.isAlreadyAdded
    }
    return checkedTreeNode
  }

  override fun getChildren(obj: Any): Iterable<Any> {
    // "root" is the user object of the root CheckedTreeNode given to the superclass.
    if (obj == "root") {
      return dbDataSources.map { ds -> BasicModelRegistry.instance().getDataSourceNode(ds.delegateDataSource) }
    }

    // A TableInfo is unwrapped to its basic element so the view can list that table's children.
    val children = dv.childrenOf(if (obj is TableInfo) obj.basicElement as BasicNode else obj as BasicNode)
    return children.mapNotNull {
      if (it is BasicElement) {
        val dataSource = DvFun.findDataSourceNode(it as BasicNode, dv)
        // Elements for which no data source node is found are dropped from the tree.
        val uniqueId = dataSource?.uniqueId ?: return@mapNotNull null

        if (DbImplUtilCore.isDataTable(it.metaObject.kind)) {
          // For example, a table whose object path is in alreadyAddedTables becomes TableInfo(it,
          // true, uniqueId), and createNode checks its node.
          val isAlreadyAdded = alreadyAddedTables.contains(ModelFun.getObjectPath(it))
          TableInfo(it, isAlreadyAdded, uniqueId)
        } else {
          it
        }
      } else {
        // Children that are not basic elements are dropped.
        null
      }
    }.asIterable()
  }

  override fun getText(obj: Any?): String? {
    return when (obj) {
      is DataSourceNode -> obj.displayName
      is BasicElement -> obj.name
      is TableInfo -> obj.basicElement.name
      else -> "$obj"
    }
  }

  // hides every object kind except the ones lying on a path from the root to a data table
  private fun updateHiddenKinds() {
    val kindsToFilter = HashSet<Any>()
    val shownKinds = HashSet<Any>()
    for (dataSource in dbDataSources) {
      val myKindsToFilter = HashSet<Any>()
      val model = DbImplUtilCore.getMetaModel(dataSource)
      model.kinds?.forEach {
        myKindsToFilter.add(it.code())
      }

      // Any kind on a path from a data table to the root stays visible. Every other kind of this
      // data source is hidden unless another data source shows it.
      model.kinds?.forEach {
        if (DbImplUtilCore.isDataTable(it)) {
          model.getPathsToRoot(it).forEach { allPaths ->
            allPaths.forEach { pathStep ->
              myKindsToFilter.remove(pathStep.code())
              shownKinds.add(pathStep.code())
            }
          }
        }
      }

      // A kind is added here if it is hidden for any one data source; kinds shown for another
      // data source are removed again below.
      kindsToFilter.addAll(myKindsToFilter)
    }
    // For example, a kind hidden for data source A but lying on a table path in data source B
    // enters kindsToFilter from A and is removed here, so it stays visible.
    kindsToFilter.removeAll(shownKinds)
    options.hiddenKinds.clear()
    options.hiddenKinds.addAll(kindsToFilter)
    // hiddenKinds is replaced rather than merged, so kinds hidden by an earlier refresh do not
    // linger.
    options.fireChanged()
  }

  fun collectEnabledNodes(): HashMap<String, ArrayList<TableDescriptor>> {
    val result = HashMap<String, ArrayList<TableDescriptor>>()

    for (node in traverseAllNodes()) {
      if (node == null) {
        continue
      }

      val userObject = node.userObject
      if (userObject is DataSourceNode) {
        val uniqueId = userObject.dataSource.uniqueId
        // Each data source node visited gets an entry even when none of its tables is checked.
        // apply then replaces that source's tables with an empty list, which clears them.
        if (result.containsKey(uniqueId).not()) {
          result[uniqueId] = ArrayList()
        }
      } else if (userObject is TableInfo && node.isChecked) {
        val dataSourceId = userObject.dataSourceId
        val tableObjectPath = ModelFun.getObjectPath(userObject.basicElement)
        // getOrPut also creates the entry when no data source node was visited for this id.
        result.getOrPut(dataSourceId) { ArrayList() }.add(TableDescriptor(tableObjectPath, dataSourceId))
      }
    }
    return result
  }
}
