// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.data.input, written from this project's calls:
// the input of a cell that shows a panel instead of code.
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import javax.swing.JComponent

open class JupyterNoCodeCellComponent(val cell: EditorCell, private val panel: JComponent) : EditorCellViewComponent() {
  override val component: JComponent get() = panel

  /** Called when the cell's data changed. */
  open fun updateCustomComponent() {}
}
