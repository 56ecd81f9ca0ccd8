/*
 * Tree elements for files, with one variant for a live VirtualFile and one for a file known only
 * through its descriptor's file pointer. Both variants give a name and a grayed location string
 * that shows the parent directory rather than the file itself. Only the resolved variant overrides
 * navigation, which opens the file in an editor.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.dataspell.impl.data.FileDescriptor
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathUtil
import java.nio.file.Paths
import org.jetbrains.jps.util.JpsPathUtil

sealed class FileUi : UiElement, DescriptorHolder {

    abstract override val descriptor: FileDescriptor

    abstract val name: String

    @NlsSafe
    abstract fun getPresentableUrl(project: Project): String

    data class Unresolved(override val descriptor: FileDescriptor) : FileUi() {
        override fun getPresentableUrl(project: Project): String {
            // The pointer's URL is turned into a local path and cut to its parent directory, so
            // the location string names the containing folder.
            val fileDir = PathUtil.getParentPath(JpsPathUtil.urlToPath(descriptor.filePointer.url))
            return JupyterPathUtils.getFileUserPresentableString(Paths.get(fileDir), project)
        }

        override val name: String
            get() = descriptor.filePointer.fileName
    }

    data class Resolved(override val descriptor: FileDescriptor, val file: VirtualFile) : FileUi() {
        override val name: String
            get() = file.name

        override fun getPresentableUrl(project: Project): String {
            // The file must have a parent, because !! throws a NullPointerException when parent is
            // null.
            return JupyterPathUtils.getFileUserPresentableString(Paths.get(file.parent!!.path), project)
        }

        /**
         * Always returns true once the open request has been made, whatever openFile does.
         */
        override fun navigate(project: Project): Boolean {
            FileEditorManager.getInstance(project).openFile(file)
            return true
        }
    }
}
