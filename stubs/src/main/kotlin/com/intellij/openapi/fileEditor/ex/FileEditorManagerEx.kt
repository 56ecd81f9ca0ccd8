// Stand-in for the host IDE's API of package com.intellij.openapi.fileEditor.ex, written from this project's calls.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project

class FileEditorManagerEx private constructor(private val manager: FileEditorManager) {
  /** The text editor of the selected editor. */
  val selectedTextEditor: Editor? get() = (manager.selectedEditor as? TextEditor)?.editor

  companion object {
    suspend fun getInstanceExAsync(project: Project) = FileEditorManagerEx(FileEditorManager.getInstance(project))
  }
}
