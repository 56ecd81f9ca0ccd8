// Stand-in for the host IDE's API of package com.intellij.openapi.extensions, written from this project's calls.
package com.intellij.openapi.extensions

/** One registered extension: its instance (made on first use) and the attributes plugin.xml gave it. */
class ExtensionBean(val attributes: Map<String, String>, private val create: () -> Any) {
  val instance: Any by lazy { create() }
}

object ExtensionsArea {
  val points = linkedMapOf<String, MutableList<ExtensionBean>>()

  @Synchronized fun register(pointName: String, bean: ExtensionBean) { points.getOrPut(pointName) { mutableListOf() }.add(bean) }
  @Synchronized fun beans(pointName: String): List<ExtensionBean> = points[pointName].orEmpty().toList()
  @Synchronized fun clear() = points.clear()
}

/** Thrown by an extension's constructor when it does not apply: it is left out of its extension point. */
class ExtensionNotApplicableException private constructor() : RuntimeException(null, null, false, false) {
  companion object {
    @JvmStatic fun create() = ExtensionNotApplicableException()
  }
}

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getExtensionList(): List<T> = ExtensionsArea.beans(name).mapNotNull {
    try { it.instance as T } catch (e: ExtensionNotApplicableException) { null }
  }

  fun <V : T> findExtensionOrFail(cls: Class<V>): V = cls.cast(getExtensionList().firstOrNull { cls.isInstance(it) } ?: error("no extension $cls in $name"))

  /** The host's class is Java: its getter is also read as a property. */
  @get:JvmName("extensions") val extensionList: List<T> get() = getExtensionList()

  companion object {
    @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
