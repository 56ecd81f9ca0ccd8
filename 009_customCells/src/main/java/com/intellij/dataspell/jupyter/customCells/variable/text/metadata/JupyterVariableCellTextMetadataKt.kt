/*
 * Exposes a variable cell's text metadata as a property on JupyterCell. It converts between the
 * cell's JSON metadata tree and the data class with the shared jackson mapper. Reading gives null
 * when the key is absent, and assigning null removes the key.
 */
package com.intellij.dataspell.jupyter.customCells.variable.text.metadata

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal var JupyterCell.variableTextMetadata: JupyterVariableCellTextMetadata? by object :
    ReadWriteProperty<JupyterCell, JupyterVariableCellTextMetadata?> {
    private val key = JupyterVariableCellTextMetadata.KEY

    override fun getValue(thisRef: JupyterCell, property: KProperty<*>): JupyterVariableCellTextMetadata? {
        return thisRef.getMetadata(key)?.let { jackson.treeToValue(it, JupyterVariableCellTextMetadata::class.java) }
    }

    override fun setValue(thisRef: JupyterCell, property: KProperty<*>, value: JupyterVariableCellTextMetadata?) {
        if (value == null) {
            thisRef.removeMetadata(key)
        }
        else {
            thisRef.setMetadata(key, jackson.valueToTree(value))
        }
    }
}

/**
 * Never null: it falls back to a fresh default instance with empty name and value, which is only
 * returned and is not written back to the cell.
 */
internal val JupyterCell.variableTextMetadataOrDefault: JupyterVariableCellTextMetadata
    get() {
        return variableTextMetadata ?: JupyterVariableCellTextMetadata()
    }
