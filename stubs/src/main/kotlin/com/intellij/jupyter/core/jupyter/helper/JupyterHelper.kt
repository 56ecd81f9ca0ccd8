// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.helper, written from this project's calls.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.editor.Editor

fun Editor.getNotebookFileOrNull(): BackedNotebookVirtualFile? = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

fun Editor.getNotebookFile(): BackedNotebookVirtualFile = getNotebookFileOrNull() ?: error("not a notebook editor")

fun Editor.getNotebookOrNull(): JupyterNotebook? = getNotebookFileOrNull()?.notebookOrNull

fun isJupyter(editor: Editor): Boolean = editor.getNotebookFileOrNull() != null

/** The notebook cell of the editor's cell [ordinal]. */
fun getJupyterCell(editor: Editor, ordinal: Int): JupyterCell? = editor.getNotebookOrNull()?.getCellOrNull(ordinal)
