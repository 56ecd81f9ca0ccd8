// Stand-in for the host IDE's API of package com.intellij.xdebugger.impl.ui.tree.nodes, written from this project's calls.
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.xdebugger.frame.XValue

/** A variable shown in a tree: its name and value. */
class XValueNodeImpl(val name: String, val valueContainer: XValue)
