// Stand-in for the host IDE's API of package com.jetbrains.python, written from this project's calls.
package com.jetbrains.python

import com.intellij.psi.tree.IElementType

object PyElementTypes {
  @JvmField val EXPRESSION_STATEMENT = IElementType("EXPRESSION_STATEMENT")
  @JvmField val STATEMENT = IElementType("STATEMENT")
}
