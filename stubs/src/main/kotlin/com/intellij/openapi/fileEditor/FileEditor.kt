// Stand-in for the host IDE's API of package com.intellij.openapi.fileEditor, written from this project's calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

interface FileEditorState

interface FileEditor : Disposable {
  fun getFile(): VirtualFile
  fun getComponent(): JComponent
  fun getPreferredFocusedComponent(): JComponent?
  fun getName(): String
  fun setState(state: FileEditorState)
  fun isModified(): Boolean
  fun isValid(): Boolean
  fun addPropertyChangeListener(listener: PropertyChangeListener)
  fun removePropertyChangeListener(listener: PropertyChangeListener)
  fun <T : Any?> getUserData(key: Key<T>): T?
  fun <T : Any?> putUserData(key: Key<T>, value: T?)
}

/** An editor of a file's text. */
interface TextEditor : FileEditor {
  val editor: Editor
}

enum class FileEditorPolicy { NONE, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR, HIDE_DEFAULT_EDITOR, HIDE_OTHER_EDITORS }

/** Makes the editors for the files it accepts; registered as `fileEditorProvider` or put on a file under [KEY]. */
interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): FileEditor
  fun getEditorTypeId(): String
  fun getPolicy(): FileEditorPolicy

  companion object {
    val KEY: Key<FileEditorProvider> = Key.create("FileEditorProvider")
    val EP_NAME = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
  }
}
