// Stand-in for the host IDE's API of package com.intellij.util.ui, written from this project's calls.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** An icon that paints nothing. */
class EmptyIcon private constructor(private val size: Int) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
  override fun getIconWidth() = size
  override fun getIconHeight() = size
  override fun toString() = "EmptyIcon"

  companion object {
    @JvmField val ICON_16: Icon = EmptyIcon(16)
  }
}
