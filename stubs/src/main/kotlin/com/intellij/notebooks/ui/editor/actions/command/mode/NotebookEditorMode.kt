// Stand-in for the host IDE's API of package com.intellij.notebooks.ui.editor.actions.command.mode, written from this project's calls.
package com.intellij.notebooks.ui.editor.actions.command.mode

import com.intellij.openapi.editor.Editor

/** A notebook editor edits a cell's text (EDIT) or works on whole cells (COMMAND). */
enum class NotebookEditorMode { EDIT, COMMAND }

/** The stand-in's editor has no keyboard handling that the mode would change. */
fun Editor.setMode(mode: NotebookEditorMode) {}
