/*
 * Exposes a cell's dropdown metadata as a read-write property. On every access it converts between
 * the Jackson tree stored under the dropdown key and the data class.
 */
@file:JvmName("JupyterVariableCellDropdownMetadataKt")

package com.intellij.dataspell.jupyter.customCells.variable.dropdown.metadata

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private val variableDropdownMetadataDelegate = object : ReadWriteProperty<JupyterCell, JupyterVariableCellDropdownMetadata?> {
    // Each read deserializes a fresh object. To change the stored metadata, assign a new instance,
    // such as a copy.
    override fun getValue(thisRef: JupyterCell, property: KProperty<*>): JupyterVariableCellDropdownMetadata? {
      return jackson.treeToValue(
        thisRef.getMetadata(JupyterVariableCellDropdownMetadata.KEY),
        JupyterVariableCellDropdownMetadata::class.java,
      )
    }

    override fun setValue(thisRef: JupyterCell, property: KProperty<*>, value: JupyterVariableCellDropdownMetadata?) {
      // Assigning null removes the metadata entry instead of storing a null node.
      if (value == null) {
        thisRef.removeMetadata(JupyterVariableCellDropdownMetadata.KEY)
      }
      else {
        val node = jackson.valueToTree<JsonNode>(value)
        thisRef.setMetadata(JupyterVariableCellDropdownMetadata.KEY, node)
      }
    }
  }

internal var JupyterCell.variableDropdownMetadata: JupyterVariableCellDropdownMetadata? by variableDropdownMetadataDelegate

/**
 * Falls back to an all-default instance when the property reads as null: an empty name, empty
 * lists and multi-select off.
 */
internal fun JupyterCell.getVariableDropdownMetadataOrDefault(): JupyterVariableCellDropdownMetadata = variableDropdownMetadata ?: JupyterVariableCellDropdownMetadata()
