// Stand-in for the host IDE's API of package com.intellij.openapi.fileEditor, written from this project's calls.
package com.intellij.openapi.fileEditor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

/** The files open in the stand-in's editors, the editors our providers made for them, and the one selected. */
@Service(Service.Level.PROJECT)
class FileEditorManager(val project: Project) {
  val openFiles = CopyOnWriteArrayList<VirtualFile>()
  val editors = linkedMapOf<VirtualFile, List<Pair<FileEditorProvider, FileEditor>>>()
  var selectedEditor: FileEditor? = null
    private set

  /** How the IDE opens a notebook that is not open yet: the stand-in's notebook editor (the launcher sets it). */
  var notebookOpener: ((VirtualFile) -> Unit)? = null

  /**
   * Opens the file in the editors of the providers that accept it: the one put on the file first, then the registered ones
   * (a notebook: in the notebook editor).
   */
  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    @Suppress("NAME_SHADOWING") val file = (file as? BackedNotebookVirtualFile)?.file ?: file
    if (file !in editors && file.extension.equals("ipynb", true)) notebookOpener?.invoke(file)
    // Policies are not applied here: every accepting provider gets an editor, where the IDE lets
    // HIDE_DEFAULT_EDITOR and HIDE_OTHER_EDITORS drop others.
    val providers = (listOfNotNull(file.getUserData(FileEditorProvider.KEY)) + FileEditorProvider.EP_NAME.getExtensionList())
      .distinctBy { it.getEditorTypeId() }.filter { it.accept(project, file) }
    val opened = editors.getOrPut(file) { providers.map { it to it.createEditor(project, file) } }
    openFiles.addIfAbsent(file)
    selectedEditor = opened.firstOrNull()?.second
    println("editor opened: ${file.name}" + opened.joinToString("") { " [${it.second.getName()}]" })
    return opened.map { it.second }.toTypedArray()
  }

  /**
   * searchForOpen is ignored here, as is focusEditor.
   */
  fun openFile(file: VirtualFile, focusEditor: Boolean, searchForOpen: Boolean): Array<FileEditor> = openFile(file, focusEditor)

  val allEditors: Array<FileEditor> get() = editors.values.flatten().map { it.second }.toTypedArray()
  val selectedFiles: Array<VirtualFile> get() = listOfNotNull(selectedEditor?.getFile()).toTypedArray()
  fun getSelectedEditor(file: VirtualFile): FileEditor? {
    @Suppress("NAME_SHADOWING") val file = (file as? BackedNotebookVirtualFile)?.file ?: file
    return selectedEditor?.takeIf { it.getFile() == file } ?: editors[file]?.firstOrNull()?.second
  }

  /** Opens [editor] as the editor of [file] (the stand-in's notebook editor) and selects it. */
  fun openEditor(file: VirtualFile, editor: FileEditor) {
    openFiles.addIfAbsent(file)
    editors[file] = listOf(object : FileEditorProvider {
      override fun accept(project: Project, file: VirtualFile) = true
      override fun createEditor(project: Project, file: VirtualFile) = editor
      override fun getEditorTypeId() = editor.getName()
      override fun getPolicy() = FileEditorPolicy.NONE
    } to editor)
    selectedEditor = editor
  }

  fun closeFile(file: VirtualFile) {
    openFiles.remove(file)
    editors.remove(file)?.forEach { (_, editor) -> if (editor === selectedEditor) selectedEditor = null; editor.dispose() }
    if (selectedEditor == null) selectedEditor = openFiles.lastOrNull()?.let { editors[it]?.firstOrNull()?.second }
    println("editor closed: ${file.name}")
  }

  fun setSelectedEditor(file: VirtualFile, fileEditorProviderId: String) {
    editors[file]?.firstOrNull { it.first.getEditorTypeId() == fileEditorProviderId }?.let { selectedEditor = it.second }
  }

  fun openFile(file: VirtualFile): List<FileEditor> = openFile(file, true).toList()

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
