// Stand-in for the host IDE's API of package com.intellij.openapi.editor.impl, written from this project's calls.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import javax.swing.JPanel

/** An editor of one file's document; a notebook's document holds each cell under a "#%%" header line. */
class EditorImpl(override val project: Project?, override val virtualFile: VirtualFile?, override val document: DocumentEx) : Editor {
  override val caretModel = CaretModel()
  override val scrollingModel = ScrollingModel()
  /** The editor's component gives the editor to the actions of toolbars in it. */
  override val contentComponent: JPanel = object : JPanel(), UiDataProvider {
    override fun uiDataSnapshot(sink: DataSink) { sink[CommonDataKeys.EDITOR] = this@EditorImpl }
  }
  val component = JPanel()
}
