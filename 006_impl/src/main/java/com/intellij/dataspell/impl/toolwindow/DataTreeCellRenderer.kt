/*
 * Draws each tree cell as coloured text fragments and an icon taken from
 * DataTreePresentationService for UiElement values. Other values are drawn as plain text, and a
 * null value leaves the cell empty.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.openapi.project.Project
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.SimpleTextAttributes
import javax.swing.JTree

internal class DataTreeCellRenderer(private val project: Project) : ColoredTreeCellRenderer() {

  override fun customizeCellRenderer(
    tree: JTree,
    value: Any?,
    selected: Boolean,
    expanded: Boolean,
    leaf: Boolean,
    row: Int,
    hasFocus: Boolean
  ) {
    when (value) {
      null -> return
      is UiElement -> {
        // Every fragment is appended in order with its own attributes, so a single row can mix
        // several styles.
        DataTreePresentationService.getPresentation(value, project).also {
          it.coloredText.forEach { fragment ->
            append(fragment.text, fragment.attributes)
          }
          // The false argument is passed whatever the cell's expanded state is.
          icon = it.getIcon(false)
        }
      }
      else -> append(value.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES)
    }
  }
}
