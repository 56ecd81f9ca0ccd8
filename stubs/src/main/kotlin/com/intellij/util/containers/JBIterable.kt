// Stand-in for the host IDE's API of package com.intellij.util.containers, written from this project's calls.
package com.intellij.util.containers

/**
 * Eager here: each call copies into a list at once; the host's is lazy.
 */
open class JBIterable<T>(private val items: List<T>) : Iterable<T> {
  override fun iterator(): Iterator<T> = items.iterator()
  fun size(): Int = items.size
  fun toList(): List<T> = items
  val isEmpty: Boolean get() = items.isEmpty()
  fun filter(predicate: (T) -> Boolean): JBIterable<T> = JBIterable(items.filter(predicate))
  fun <R> filter(type: Class<R>): JBIterable<R> = JBIterable(items.filterIsInstance(type))
  fun <R> map(fn: (T) -> R): JBIterable<R> = JBIterable(items.map(fn))

  companion object {
    @JvmStatic fun <T> from(items: Iterable<T>): JBIterable<T> = JBIterable(items.toList())
    @JvmStatic fun <T> of(vararg items: T): JBIterable<T> = JBIterable(items.toList())
    @JvmStatic fun <T> empty(): JBIterable<T> = JBIterable(emptyList())
  }
}

fun <T> Iterable<T>.asJBIterable(): JBIterable<T> = JBIterable.from(this)

/** Walks a tree from its root, depth first, parents before children. */
class JBTreeTraverser<T> private constructor(private val children: (T) -> Iterable<T>, private val items: List<T>) : Iterable<T> {
  override fun iterator(): Iterator<T> = items.iterator()

  fun withRoot(root: T?): JBTreeTraverser<T> {
    val nodes = mutableListOf<T>()
    fun visit(node: T) { nodes.add(node); children(node).forEach { visit(it) } }
    root?.let { visit(it) }
    return JBTreeTraverser(children, nodes)
  }

  /** Like the host's, the mapped values may be null where the type says they are not. */
  @Suppress("UNCHECKED_CAST")
  fun <R> map(fn: (T) -> R?): JBTreeTraverser<R> = JBTreeTraverser({ emptyList() }, items.map(fn) as List<R>)

  companion object {
    @JvmStatic fun <T> from(children: (T) -> Iterable<T>): JBTreeTraverser<T> = JBTreeTraverser(children, emptyList())
  }
}
