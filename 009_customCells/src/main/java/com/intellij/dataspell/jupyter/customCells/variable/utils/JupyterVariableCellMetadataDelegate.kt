/*
 * Builds a property delegate that ties a typed property on a JupyterCell to one metadata entry,
 * converting through Jackson on every read and write.
 */
package com.intellij.dataspell.jupyter.customCells.variable.utils

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

inline fun <reified T> jupyterVariableCellMetadataDelegate(key: String) = object : ReadWriteProperty<JupyterCell, T> {
  override fun getValue(thisRef: JupyterCell, property: KProperty<*>): T {
    val metadata = thisRef.getMetadata(key) as JsonNode?
    return jackson.treeToValue(metadata, T::class.java)
  }

  override fun setValue(thisRef: JupyterCell, property: KProperty<*>, value: T) {
    // A null value removes the metadata key rather than storing a JSON null.
    value?.let {
      thisRef.setMetadata(key, jackson.valueToTree(it))
    } ?: run {
      thisRef.removeMetadata(key)
    }
  }
}
