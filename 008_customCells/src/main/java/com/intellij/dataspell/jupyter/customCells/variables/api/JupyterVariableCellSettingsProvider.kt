/*
 * Declares how a variable cell opens its settings popup, anchored at a component or a point,
 * either of which may be null, and finds that implementation through the cell type's provider.
 */
package com.intellij.dataspell.jupyter.customCells.variables.api

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import java.awt.Component
import java.awt.Point
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

interface JupyterVariableCellSettingsProvider {
  fun showSettingsPopup(cell: JupyterCell, anchorComponent: Component?, anchorPoint: Point?)


  companion object {

    fun forCellType(type: JupyterCellType): JupyterVariableCellSettingsProvider? {
      val provider = JupyterVariableCellProvider.forCellType(type)
      return provider?.settingsProvider
    }
  }
}
