// Stand-in for the host IDE's API of package com.intellij.notebooks.jupyter.core.jupyter, written from this project's calls.
package com.intellij.notebooks.jupyter.core.jupyter

/** The kind of a cell's text: code, markdown or raw. */
enum class CellType { CODE, MARKDOWN, RAW }
