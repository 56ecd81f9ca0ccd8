// Stand-in for Jewel's API of package org.jetbrains.jewel.ui.icon, written from this project's calls.
package org.jetbrains.jewel.ui.icon

interface IconKey {
  val path: String
}

/** An icon at a resource path of the class's loader. */
class PathIconKey(override val path: String, val iconClass: Class<*>) : IconKey {
  override fun toString() = path
}
