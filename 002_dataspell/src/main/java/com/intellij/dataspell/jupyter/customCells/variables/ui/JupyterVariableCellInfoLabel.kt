/*
 * Shows an information label with an icon telling the user that the cell was updated. The label is
 * visible only while the given boolean property is true.
 */
package com.intellij.dataspell.jupyter.customCells.variables.ui

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.bindVisible
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.SwingConstants

/**
 * An info label telling the user that the cell was updated; visible while the given property is true.
 */
internal class JupyterVariableCellInfoLabel(
  visibleProperty: ObservableProperty<Boolean>
) : JBLabel(
  VariablesJupyterCellsBundle.message("variable.cell.cell.updated.info.label"),
  AllIcons.General.Information,
  SwingConstants.LEADING
) {
  init {
    isOpaque = false
    foreground = UIUtil.getLabelForeground()
    border = JBUI.Borders.emptyRight(10)
    // A zero minimum width lets the layout shrink the label horizontally while keeping its
    // preferred height.
    minimumSize = JBUI.size(0, preferredSize.height)
    // Initial visibility is read once here, and from then on bindVisible keeps it in step with the
    // property.
    isVisible = visibleProperty.get()

    bindVisible(visibleProperty)
  }
}
