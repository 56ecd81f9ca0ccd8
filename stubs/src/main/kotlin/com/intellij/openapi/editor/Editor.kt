// Stand-in for the host IDE's API of package com.intellij.openapi.editor, written from this project's calls.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface Document {
  val text: String
  val textLength: Int get() = text.length
  val lineCount: Int
  fun setText(text: CharSequence)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int
  fun getLineNumber(offset: Int): Int
}

class CaretModel {
  var offset: Int = 0
  fun moveToOffset(offset: Int) { this.offset = offset }
}

enum class ScrollType { CENTER }

/** The text selection (the stand-in keeps none). */
class SelectionModel {
  fun removeSelection() {}
}

class ScrollingModel {
  fun scrollToCaret(type: ScrollType) {}
}

interface Editor {
  val project: Project?
  val document: Document
  val virtualFile: VirtualFile?
  val caretModel: CaretModel
  val scrollingModel: ScrollingModel
  val selectionModel: SelectionModel get() = SelectionModel()
  val contentComponent: JComponent
}
