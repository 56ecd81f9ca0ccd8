// Stand-in for the host IDE's API of package com.intellij.util.containers, written from this project's calls.
package com.intellij.util.containers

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
class JBTreeTraverser<T>(private val children: (T) -> Iterable<T>, private val root: T?) : Iterable<T> {
  fun withRoot(root: T?): JBTreeTraverser<T> = JBTreeTraverser(children, root)
  fun <R> map(fn: (T) -> R): JBIterable<R> = JBIterable(toList().map(fn))
  override fun iterator(): Iterator<T> = sequence<T> {
    suspend fun SequenceScope<T>.visit(node: T) { yield(node); children(node).forEach { visit(it) } }
    root?.let { visit(it) }
  }.iterator()

  companion object {
    @JvmStatic fun <T> from(children: (T) -> Iterable<T>): JBTreeTraverser<T> = JBTreeTraverser(children, null)
  }
}
