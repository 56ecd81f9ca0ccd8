// Stand-in for Jewel's API of package org.jetbrains.jewel.bridge, written from this project's calls.
// A Compose panel runs its content once; the leaf composables (texts, checkboxes, plots) become Swing children
// of the panel, so that the launcher can print and paint what is shown.
package org.jetbrains.jewel.bridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** The panel that the composable being run adds its Swing children to. */
object ComposeSwingHost {
  private val current = ThreadLocal<JComponent?>()

  fun add(component: JComponent) { current.get()?.add(component) }

  fun run(panel: JComponent, content: @Composable () -> Unit): JComponent {
    val outer = current.get()
    current.set(panel)
    try { content() } finally { current.set(outer) }
    return panel
  }
}

/**
 * focusOnClickInside is ignored here, unlike Jewel.
 */
class JewelComposePanel(focusOnClickInside: Boolean = false, content: @Composable () -> Unit) : JPanel() {
  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    ComposeSwingHost.run(this, content)
  }
}

fun compose(focusOnClickInside: Boolean = false, content: @Composable () -> Unit): JComponent = JewelComposePanel(focusOnClickInside, content)

fun java.awt.Color.toComposeColor(): Color = Color(rgb)
