/*
 * Enum with two states, ENABLED and DISABLED, and no behavior of its own.
 */
package com.intellij.dataspell.jupyter.lsp.settings

enum class JupyterLspMode {
  ENABLED,
  DISABLED,
}
