// Stand-in for the host IDE's API of package com.intellij.icons, written from this project's calls.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** A plain placeholder: one filled circle in a colour of its own. */
class PlaceholderIcon(val name: String, private val color: Color) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) { g.color = color; g.fillOval(x + 2, y + 2, 12, 12) }
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = name
}

object AllIcons {
  object Json { @JvmField val Object: Icon = PlaceholderIcon("Json.Object", Color(0x3F7FBF)) }
  object General {
    @JvmField val InspectionsOK: Icon = PlaceholderIcon("General.InspectionsOK", Color(0x2E9E3E))
    @JvmField val Error: Icon = PlaceholderIcon("General.Error", Color(0xD03030))
    @JvmField val Information: Icon = PlaceholderIcon("General.Information", Color(0x3574F0))
    @JvmField val Warning: Icon = PlaceholderIcon("General.Warning", Color(0xE0A800))
    @JvmField val GreenCheckmark: Icon = PlaceholderIcon("General.GreenCheckmark", Color(0x3CB371))
  }
  object Nodes { @JvmField val Variable: Icon = PlaceholderIcon("Nodes.Variable", Color(0x8C5CC8)) }
  object Debugger { @JvmField val Console: Icon = PlaceholderIcon("Debugger.Console", Color(0x6A5ACD)) }
  object FileTypes {
    @JvmField val Xml: Icon = PlaceholderIcon("FileTypes.Xml", Color(0xE07B00))
    @JvmField val Image: Icon = PlaceholderIcon("FileTypes.Image", Color(0x1E90A0))
  }
  object Actions {
    @JvmField val Copy: Icon = PlaceholderIcon("Actions.Copy", Color(0x6A5ACD))
    @JvmField val Search: Icon = PlaceholderIcon("Actions.Search", Color(0x8A6D3B))
    @JvmField val Attach: Icon = PlaceholderIcon("Actions.Attach", Color(0x5B8C5A))
    @JvmField val MoreHorizontal: Icon = PlaceholderIcon("Actions.MoreHorizontal", Color(0x7F7F7F))
  }
  object Process { @JvmField val Step_passive: Icon = PlaceholderIcon("Process.Step_passive", Color(0x909090)) }
}
