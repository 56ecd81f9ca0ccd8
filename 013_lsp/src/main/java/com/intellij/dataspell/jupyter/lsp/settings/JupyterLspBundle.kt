/*
 * Loads localized strings for the Jupyter LSP settings from the messages.JupyterLspBundle resource
 * bundle and fills in any given parameters.
 */
package com.intellij.dataspell.jupyter.lsp.settings

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.JupyterLspBundle"

object JupyterLspBundle {
    private val bundle = DynamicBundle(JupyterLspBundle::class.java, BUNDLE)

    @Nls
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any) : String {
        return bundle.getMessage(key, *params)
    }
}
