/*
 * Maps a cell's "number" metadata entry to and from the typed number metadata through the shared
 * Jackson mapper. Reading converts the stored JSON tree into the data class. Writing null removes
 * the entry, while any other value is serialized to a tree and stored under the key.
 */
@file:JvmName("JupyterVariableCellNumberMetadataKt")

package com.intellij.dataspell.jupyter.customCells.variable.number.metadata

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

var JupyterCell.variableNumberMetadata: JupyterVariableCellNumberMetadata? by object :
  ReadWriteProperty<JupyterCell, JupyterVariableCellNumberMetadata?> {

  private val key = JupyterVariableCellNumberMetadata.KEY

  override fun getValue(thisRef: JupyterCell, property: KProperty<*>): JupyterVariableCellNumberMetadata? {
    val jsonNode = thisRef.getMetadata(key)

    return jackson.treeToValue(jsonNode, JupyterVariableCellNumberMetadata::class.java)
  }

  override fun setValue(
    thisRef: JupyterCell,
    property: KProperty<*>,
    value: JupyterVariableCellNumberMetadata?,
  ) {
    if (value == null) {
      thisRef.removeMetadata(key)
    } else {
      val node = jackson.valueToTree<JsonNode>(value)
      thisRef.setMetadata(key, node)
    }
  }
}

/**
 * Falls back to a fresh default record with an empty name, value 0.0 and step 1.0 when nothing is
 * stored. This default is not written back to the cell.
 */
val JupyterCell.variableNumberMetadataOrDefault: JupyterVariableCellNumberMetadata
  get() = variableNumberMetadata ?: JupyterVariableCellNumberMetadata()
