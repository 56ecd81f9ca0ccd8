// Stand-in for the host IDE's API of package com.intellij.util, written from this project's calls.
package com.intellij.util

/** A closed range [from, to]. */
class Range<T : Comparable<T>>(val from: T, val to: T) {
  override fun toString() = "($from,$to)"
}
