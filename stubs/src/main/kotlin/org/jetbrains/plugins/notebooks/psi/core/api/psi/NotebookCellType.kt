// Stand-in for the host IDE's API of package org.jetbrains.plugins.notebooks.psi.core.api.psi, written from this project's calls.
package org.jetbrains.plugins.notebooks.psi.core.api.psi

/** A kind of notebook cell. */
interface NotebookCellType
