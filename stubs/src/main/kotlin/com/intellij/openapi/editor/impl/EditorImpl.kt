// Stand-in for the host IDE's API of package com.intellij.openapi.editor.impl, written from this project's calls.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JPanel

/** An editor of one file's document; a notebook's document holds each cell under a "#%%" header line. */
class EditorImpl(override val project: Project?, override val virtualFile: VirtualFile?, override val document: Document) : Editor {
  override val caretModel = CaretModel()
  val contentComponent = JPanel()
  val component = JPanel()
}
