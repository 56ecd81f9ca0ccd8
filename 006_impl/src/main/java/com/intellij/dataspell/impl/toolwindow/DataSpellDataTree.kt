/*
 * Shows the project's data items in a Swing tree that loads its nodes through an AsyncTreeModel
 * and renders them with DataTreeCellRenderer. The create factory builds the lazy model, wraps it
 * in the async model for display, and registers the tree as a drag source. The tree keeps the lazy
 * model so that each workspace context change can call refreshAll on it, from a coroutine that is
 * tied to the parent disposable. Double clicks navigate to the clicked element, and the action
 * system reads the selection and a delete provider from the data snapshot.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.CommonBundle
import com.intellij.dataspell.impl.DSCoroutineService
import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.ide.dnd.DnDManager
import com.intellij.ide.util.treeView.TreeState
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.tree.TreeUtil
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities
import javax.swing.tree.TreeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The private constructor takes two models: treeModel is the one Swing displays, and basicModel is
 * the lazy model behind it, which is refreshed directly.
 */
class DataSpellDataTree private constructor(
  val project: Project,
  parentDisposable: Disposable,
  treeModel: TreeModel,
  internal val basicModel: DataTreeLazyTreeModel
) : Tree(treeModel), UiDataProvider {
  init {
    cellRenderer = DataTreeCellRenderer(project)
    isRootVisible = false
    // Shown while the async model has not yet produced any rows.
    emptyText.text = CommonBundle.getLoadingTreeNodeText()

    // Subscribes at once, so context changes that happen before the first paint still trigger a
    // refresh.
    subscribeToWorkspaceContextUpdates(project, parentDisposable)
  }

  override fun processMouseEvent(e: MouseEvent) {
    if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
      getPathForLocation(e.x, e.y)?.lastPathComponent?.let { lastPathComponent ->
        if (lastPathComponent is UiElement && lastPathComponent.navigate(project)) {
          // Consumed only when navigate reports success, so other double clicks keep the default
          // behaviour; super is called in every case.
          e.consume()
        }
      }
    }

    super.processMouseEvent(e)
  }

  // Reloads the tree on every workspace context change, keeping the expansion state.
  private fun subscribeToWorkspaceContextUpdates(project: Project, parentDisposable: Disposable) {
    val coroutineService = project.service<DSCoroutineService>()
    // The collector is bound to parentDisposable and stops when that disposable is disposed.
    coroutineService.coroutineScope.runInCoroutine(parentDisposable) {
      project.service<DataSpellWorkspaceContextService>().stateChanged.collect {
        withContext(Dispatchers.EDT) {
          // The expansion and selection are captured before the refresh and reapplied after it,
          // because refreshAll would otherwise leave the tree collapsed.
          val state = TreeState.createOn(this@DataSpellDataTree, true, true)
          basicModel.refreshAll()
          state.applyTo(this@DataSpellDataTree)
          // If row 1 is not expanded after the state is restored, for example on the first load
          // when there was nothing to restore, the tree is opened one level deep.
          if (!isExpanded(1)) {
            TreeUtil.expand(this@DataSpellDataTree, 1)
          }
        }
      }
    }
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // A new delete provider is created for each snapshot.
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = DataTreeDeleteProvider(project)
    sink[PlatformDataKeys.SELECTED_ITEM] = lastSelectedPathComponent
    // Yields an empty array rather than null when nothing is selected.
    sink[PlatformDataKeys.SELECTED_ITEMS] = selectionPaths?.map { it.lastPathComponent }?.toTypedArray()
                                            ?: arrayOf()
  }

  companion object {
    /**
     * Returns the tree as a plain Tree, and the async model is disposed together with
     * parentDisposable.
     */
    fun create(project: Project, parentDisposable: Disposable): Tree {
      val withAsyncTreeModel = DataTreeLazyTreeModel(project)
      val asyncModel = AsyncTreeModel(
        withAsyncTreeModel,
        parentDisposable
      )
      return DataSpellDataTree(project, parentDisposable, asyncModel, withAsyncTreeModel).also {
        DnDManager.getInstance().registerSource(DataSpellDataTreeDnDSource(it), it)
      }
    }
  }
}
