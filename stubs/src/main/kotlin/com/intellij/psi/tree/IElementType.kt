// Stand-in for the host IDE's API of package com.intellij.psi.tree, written from this project's calls.
package com.intellij.psi.tree

class IElementType(val debugName: String) {
  override fun toString() = debugName
}
