// Stand-in for the host IDE's API of package com.intellij.xdebugger.frame, written from this project's calls.
package com.intellij.xdebugger.frame

abstract class XValue

/** Named values, in order. */
class XValueChildrenList {
  private val names = mutableListOf<String>()
  private val values = mutableListOf<XValue>()

  fun add(name: String, value: XValue) {
    names.add(name)
    values.add(value)
  }

  fun size(): Int = values.size
  fun getName(i: Int): String = names[i]
  fun getValue(i: Int): XValue = values[i]
}
