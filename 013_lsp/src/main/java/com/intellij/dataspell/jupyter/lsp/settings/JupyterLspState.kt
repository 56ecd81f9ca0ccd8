/*
 * Persisted state for JupyterLspSettings; it currently declares no stored properties.
 */
package com.intellij.dataspell.jupyter.lsp.settings

import com.intellij.openapi.components.BaseState

class JupyterLspState : BaseState()
