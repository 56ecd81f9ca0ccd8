// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.editor, written from this project's calls.
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

/** The notebook editor: the notebook's document editor. */
class JupyterFileEditor(override val editor: EditorImpl, val notebookFile: BackedNotebookVirtualFile) : TextEditor {
  private val userData = UserDataHolderBase()
  override fun getFile(): VirtualFile = notebookFile.file
  override fun getComponent(): JComponent = editor.contentComponent
  override fun getPreferredFocusedComponent(): JComponent? = editor.contentComponent
  override fun getName(): String = "Notebook"
  /**
   * This stub ignores the state it is given, always reports no unsaved changes and neither keeps
   * nor notifies property change listeners, unlike a real text editor.
   */
  override fun setState(state: FileEditorState) {}
  override fun isModified(): Boolean = false
  override fun isValid(): Boolean = true
  override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
  override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
  override fun <T : Any?> getUserData(key: Key<T>): T? = userData.getUserData(key)
  override fun <T : Any?> putUserData(key: Key<T>, value: T?) = userData.putUserData(key, value)
  override fun dispose() {}
}
