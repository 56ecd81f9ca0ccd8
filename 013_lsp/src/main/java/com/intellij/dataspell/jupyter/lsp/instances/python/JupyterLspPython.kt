/*
 * Base for servers that work on Python notebooks. It fixes the file extension and language id,
 * shows presentableName as its text, and lists both implementations in all.
 */
package com.intellij.dataspell.jupyter.lsp.instances.python

import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp

abstract class JupyterLspPython : JupyterLsp {
    override val extension = "py"
    override val languageId = "JupyterPython"

    override fun toString(): String {
        return presentableName
    }

    companion object {
        val all: List<JupyterLspPython> = listOf(
            PyLsp(),
            Pylance()
        )
    }
}
