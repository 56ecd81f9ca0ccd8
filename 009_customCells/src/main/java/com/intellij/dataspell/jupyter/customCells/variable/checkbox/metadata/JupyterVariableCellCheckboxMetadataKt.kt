/*
 * Exposes a cell's checkbox settings as extension properties on JupyterCell, converting between
 * the Jackson tree kept in cell metadata and JupyterVariableCellCheckboxMetadata on every read and
 * write. The OrDefault variant falls back to a fresh default instance when the stored value is
 * null.
 */
@file:JvmName("JupyterVariableCellCheckboxMetadataKt")

package com.intellij.dataspell.jupyter.customCells.variable.checkbox.metadata

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Stored as JSON in the cell metadata under the checkbox key; a null value removes the entry.
var JupyterCell.variableCheckboxMetadata: JupyterVariableCellCheckboxMetadata? by object : ReadWriteProperty<JupyterCell, JupyterVariableCellCheckboxMetadata?> {
  private val key = JupyterVariableCellCheckboxMetadata.KEY
  override fun getValue(thisRef: JupyterCell, property: KProperty<*>): JupyterVariableCellCheckboxMetadata? =
    jackson.treeToValue(thisRef.getMetadata(key), JupyterVariableCellCheckboxMetadata::class.java)

  override fun setValue(thisRef: JupyterCell, property: KProperty<*>, value: JupyterVariableCellCheckboxMetadata?) {
    if (value == null) thisRef.removeMetadata(key) else thisRef.setMetadata(key, jackson.valueToTree(value))
  }
}

/**
 * Computed on every access; the fallback has an empty variable name and a true value, and it is
 * not written back to the cell.
 */
val JupyterCell.variableCheckboxMetadataOrDefault: JupyterVariableCellCheckboxMetadata get() =
  variableCheckboxMetadata ?: JupyterVariableCellCheckboxMetadata()
