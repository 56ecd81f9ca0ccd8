/*
 * Contract for opening a variable cell's settings popup, anchored at an optional component and
 * point.
 */
package com.intellij.dataspell.jupyter.customCells.variable.settings

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import java.awt.Component
import java.awt.Point

interface JupyterVariableCellSettingsProvider {
    fun showSettingsPopup(cell: JupyterCell, anchorComponent: Component?, anchorPoint: Point?)
}
