// Stand-in for the host IDE's API of package com.intellij.ui.tree, written from this project's calls.
package com.intellij.ui.tree

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreePath
import javax.swing.tree.TreeModel
import org.jetbrains.concurrency.Promise

abstract class BaseTreeModel<T> : TreeModel {
  private val listeners = CopyOnWriteArrayList<TreeModelListener>()

  abstract fun getChildren(parent: Any): List<T>

  override fun getChild(parent: Any, index: Int): Any? = getChildren(parent).getOrNull(index)
  override fun getChildCount(parent: Any): Int = getChildren(parent).size
  override fun isLeaf(node: Any): Boolean = getChildCount(node) == 0
  override fun getIndexOfChild(parent: Any, child: Any): Int = (getChildren(parent) as List<Any?>).indexOf(child)
  override fun valueForPathChanged(path: TreePath, newValue: Any?) {}
  override fun addTreeModelListener(l: TreeModelListener) { listeners.add(l) }
  override fun removeTreeModelListener(l: TreeModelListener) { listeners.remove(l) }

  /** Tells the listeners that the structure under the path (all of it, for null) changed. */
  protected fun treeStructureChanged(path: TreePath?, indices: IntArray?, children: Array<Any>?) {
    val event = TreeModelEvent(this, path ?: TreePath(root), indices, children)
    listeners.forEach { it.treeStructureChanged(event) }
  }
}

/** Shows a model whose children come as promises: the stand-in waits for each promise when the tree asks. */
class AsyncTreeModel(private val model: TreeModel, parent: Disposable) : TreeModel {
  interface AsyncChildrenProvider<T> {
    fun getChildrenAsync(parent: Any): Promise<out List<T>>
  }

  private val cache = java.util.concurrent.ConcurrentHashMap<Any, List<Any?>>()
  private val listeners = CopyOnWriteArrayList<TreeModelListener>()

  /**
   * The parent disposable is not used, so this listener on the wrapped model is never removed,
   * whereas IntelliJ's AsyncTreeModel is disposed along with its parent.
   */
  init {
    model.addTreeModelListener(object : TreeModelListener {
      override fun treeNodesChanged(e: TreeModelEvent) = changed(e)
      override fun treeNodesInserted(e: TreeModelEvent) = changed(e)
      override fun treeNodesRemoved(e: TreeModelEvent) = changed(e)
      override fun treeStructureChanged(e: TreeModelEvent) = changed(e)
    })
  }

  private fun changed(e: TreeModelEvent) {
    cache.clear()
    val event = TreeModelEvent(this, e.treePath)
    listeners.forEach { it.treeStructureChanged(event) }
  }

  private fun children(parent: Any): List<Any?> = cache.getOrPut(parent) {
    @Suppress("UNCHECKED_CAST")
    if (model is AsyncChildrenProvider<*>) model.getChildrenAsync(parent).blockingGet(60, TimeUnit.SECONDS).orEmpty()
    else (0 until model.getChildCount(parent)).map { model.getChild(parent, it) }
  }

  override fun getRoot(): Any = model.root
  override fun getChild(parent: Any, index: Int): Any? = children(parent).getOrNull(index)
  override fun getChildCount(parent: Any): Int = children(parent).size
  override fun isLeaf(node: Any): Boolean = children(node).isEmpty()
  override fun getIndexOfChild(parent: Any, child: Any): Int = children(parent).indexOf(child)
  /**
   * The edit is dropped in this stub, whereas IntelliJ's AsyncTreeModel passes it on to the
   * wrapped model.
   */
  override fun valueForPathChanged(path: TreePath, newValue: Any?) {}
  override fun addTreeModelListener(l: TreeModelListener) { listeners.add(l) }
  override fun removeTreeModelListener(l: TreeModelListener) { listeners.remove(l) }
}
