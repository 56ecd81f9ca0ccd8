// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.nbformat, written from this project's calls.
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.notebooks.visualization.NotebookIntervalPointer

/** Tells the notebook's listeners that the tags (metadata) of the pointed cell changed. */
fun JupyterNotebook.tagsUpdated(pointer: NotebookIntervalPointer) = notifyNotebookChanged(this)
