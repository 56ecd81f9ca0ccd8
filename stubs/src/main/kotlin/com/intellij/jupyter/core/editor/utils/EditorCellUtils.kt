// Stand-in for the host IDE's API of package com.intellij.jupyter.core.editor.utils, written from this project's calls.
package com.intellij.jupyter.core.editor.utils

import com.intellij.jupyter.core.jupyter.helper.getJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell

fun EditorCell.getJupyterCell(): JupyterCell? = intervalOrNull?.let { getJupyterCell(editor, it.ordinal) }
