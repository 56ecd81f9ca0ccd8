/*
 * Builds the shared header row of a variable cell, which holds a name label with Python identifier
 * error checking, a greyed type label, and the update info label pushed to the right edge. The
 * Panel overload only wraps the Row version in a new row.
 */
@file:JvmName("JupyterVariableCellInfoLabelKt")

package com.intellij.dataspell.jupyter.customCells.variables.ui

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.UIUtil

internal fun Row.jupyterVariableCellHeader(
  variableNameProperty: ObservableProperty<String>,
  @NlsContexts.Label typeName: String,
  infoVisibleProperty: ObservableProperty<Boolean>,
) {
  cell(LabelWithPythonIdentifierErrorChecking(variableNameProperty))
  label(typeName).applyToComponent {
    foreground = UIUtil.getLabelDisabledForeground()
  }
  // resizableColumn gives this column the free width, so right alignment places the info label at
  // the end of the row.
  cell(JupyterVariableCellInfoLabel(infoVisibleProperty))
    .resizableColumn()
    .align(AlignX.RIGHT)
}

internal fun Panel.jupyterVariableCellHeader(
  variableNameProperty: ObservableProperty<String>,
  @NlsContexts.Label typeName: String,
  infoVisibleProperty: ObservableProperty<Boolean>,
) {
  row {
    jupyterVariableCellHeader(variableNameProperty, typeName, infoVisibleProperty)
  }
}
