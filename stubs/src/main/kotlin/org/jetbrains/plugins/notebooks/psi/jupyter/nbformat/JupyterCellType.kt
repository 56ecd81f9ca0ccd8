// Stand-in for the host IDE's API of package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat, written from this project's calls.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

enum class JupyterCellType(val jsonName: String) {
  CODE("code"), MARKDOWN("markdown"), RAW("raw");

  companion object {
    fun fromJson(name: String?) = entries.firstOrNull { it.jsonName == name } ?: RAW
  }
}
